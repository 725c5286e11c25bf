package kd.bos.entity;

/** Host platform stand-in: metadata cache: an entity type is its name. */
public class EntityMetadataCache {

    public static String getDataEntityType(String entityName) {
        return entityName;
    }
}
