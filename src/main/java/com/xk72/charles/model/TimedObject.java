/*
 * Interface for model objects that carry a start time and an end time, either of which may be
 * null.
 */
package com.xk72.charles.model;

import java.util.Date;

public interface TimedObject {

    Date getStartTime();
    Date getEndTime();

}
