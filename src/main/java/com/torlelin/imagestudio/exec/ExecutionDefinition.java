package com.torlelin.imagestudio.exec;

/**
 * One test of an execution, handed to the controller before a run.
 */
public class ExecutionDefinition {
}
