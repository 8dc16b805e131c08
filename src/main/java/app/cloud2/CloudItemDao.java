/*
 * Declares the storage calls for CloudItemInfo rows: insert, delete, clear all, fetch by group,
 * and updates by key.
 */
package app.cloud2;

import java.util.List;

public interface CloudItemDao {
    void insert(CloudItemInfo item);

    void delete(CloudItemInfo item);

    void deleteAll();

    List<CloudItemInfo> getItemsByGroup(String group);

    void updateThumbnailUrl(String key, String thumbnailUrl);

    void updateFileInfo(String key, String newPath, long newSize, long newModifiedDate);
}
