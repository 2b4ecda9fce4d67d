package com.torlelin.imagestudio.exec;

/**
 * Options of a test execution, handed to the controller before a run.
 */
public class ExecutionOptions {
}
