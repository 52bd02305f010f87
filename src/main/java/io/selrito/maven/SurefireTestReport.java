/*
 * Maps the root testsuite element of a Surefire XML report, reading its count attributes as
 * integers.
 */
package io.selrito.maven;

import net.avcompris.binding.annotation.XPath;

@XPath("/testsuite")
public interface SurefireTestReport {

	@XPath("@tests")
	int getTests();
	
	@XPath("@errors")
	int getErrors();
	
	@XPath("@skipped")
	int getSkipped();
	
	@XPath("@failures")
	int getFailures();
}
