package com.ali.babasecurity.privacyknight.privacycleaner.task.model;

/**
 * Base class of the task input models.
 */
abstract public class BaseModel {

    /**
     * Takes no input; subclasses assign their public fields after construction.
     */
    public BaseModel() {

    }
}
