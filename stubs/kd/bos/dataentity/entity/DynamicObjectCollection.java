package kd.bos.dataentity.entity;

import java.util.ArrayList;

/** Host platform stand-in: collection of data entities. */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {
}
