package cinnamon.slf4j.mdc;

import akka.actor.ActorSystem;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.slf4j.MDC;

// One ActorSystem on the shipped settings for a test class, and a clear MDC after each test.
public abstract class ActorSystemTest {

  protected static ActorSystem system;

  @BeforeClass
  public static void start() {
    system = ActorSystem.create("test");
  }

  @AfterClass
  public static void stop() {
    system.terminate();
  }

  @After
  public void clear() {
    // MDC is per thread, so clearing it keeps one test's map from leaking into the next test run
    // on the same thread.
    MDC.clear();
  }

}
