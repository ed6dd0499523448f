package com.vd.cc.eclipse.plugin.tests;

import org.eclipse.ui.IStartup;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.junit.runners.Suite;

/**
 * Runs the tests once the workbench is up and ends Eclipse with their result.
 * The configuration file test comes first: it writes the file before anything reads it.
 */
@RunWith(Suite.class)
@Suite.SuiteClasses({ ConfigurationFileTest.class, ViewTest.class, RulesTest.class })
public class AllTests implements IStartup
{
  @Override
  public void earlyStartup() {
    // Runs the suite declared on this class, so its order holds and the configuration file test
    // runs first.
    Result result = new JUnitCore().run(AllTests.class);
    for(Failure failure : result.getFailures()) {
      System.out.println(failure.getTestHeader());
      System.out.println(failure.getTrace());
    }
    System.out.println((result.getRunCount() - result.getFailureCount()) + " passed, " + result.getFailureCount() + " failed");
    // Ends the whole workbench: exit code 0 only when every test passed, 1 otherwise.
    System.exit(result.wasSuccessful() ? 0 : 1);
  }
}
