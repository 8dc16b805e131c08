package app.cloud2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obtazo.swiftlink.mirror.tv.database.AlbumDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The cloud items' table (CloudItemDaoImpl on Room) in a volume's database: rows are listed by
 * account group newest first, their file info and thumbnail are updated by key, and they are
 * deleted one by one or all together.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudItemDaoImplTest {

    @Test
    public void rowsAreListedByGroupUpdatedByKeyAndDeleted() throws Exception {
        // Room refuses the main thread, so the DAO is used on another one.
        Executors.newSingleThreadExecutor().submit(() -> {
            CloudItemDao dao = AlbumDatabase.getInstanceFor(RuntimeEnvironment.getApplication(), "dao-volume").getCloudItemDao();
            dao.insert(item("a.jpg", "k1", "onedrive_u1"));
            dao.insert(item("b.png", "k2", "onedrive_u1"));
            dao.insert(item("c.mp4", "k3", "googledrive_u1"));
            assertEquals(List.of("b.png", "a.jpg"), names(dao.getItemsByGroup("onedrive_u1")));

            dao.updateFileInfo("k1", "/onedrive_u1/a.jpg", 42, 1000);
            dao.updateThumbnailUrl("k1", "http://127.0.0.1/t.jpg");
            CloudItemInfo a = dao.getItemsByGroup("onedrive_u1").get(1);
            assertEquals("/onedrive_u1/a.jpg", a.getLocalFilePath());
            assertEquals(42, a.getFileSize());
            assertEquals(1000, a.getModifiedDate());
            assertEquals("http://127.0.0.1/t.jpg", a.getThumbnailURL());

            dao.delete(a);
            assertEquals(List.of("b.png"), names(dao.getItemsByGroup("onedrive_u1")));
            dao.deleteAll();
            assertTrue(dao.getItemsByGroup("onedrive_u1").isEmpty());
            assertTrue(dao.getItemsByGroup("googledrive_u1").isEmpty());
            return null;
        }).get();
    }

    private static CloudItemInfo item(String name, String key, String group) {
        CloudItemInfo item = new CloudItemInfo(name, key, false);
        item.setKey(key);
        item.setGroup(group);
        item.setMimeType(name.endsWith(".mp4") ? "video/mp4" : "image/jpeg");
        return item;
    }

    private static List<String> names(List<CloudItemInfo> rows) {
        List<String> names = new ArrayList<>();
        for (CloudItemInfo row : rows) {
            names.add(row.getName());
        }
        return names;
    }
}
