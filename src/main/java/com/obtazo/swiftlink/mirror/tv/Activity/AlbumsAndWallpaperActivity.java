/*
 * Shows wallpaper and album items in a grid RecyclerView driven by a WallpaperAdapter. It keeps
 * the grid current by refreshing the adapter whenever the wallpaper manager reports an album
 * change or the album file manager reports a folder change. Both callbacks move to the UI thread
 * and skip the refresh once onDestroy has cleared the adapter. initData does all setup, pause and
 * resume save and restore the adapter's position, and below Android 13 the screen asks for storage
 * read permission.
 */
package com.obtazo.swiftlink.mirror.tv.Activity;

import android.Manifest;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obtazo.swiftlink.mirror.tv.MirrorApplication;
import com.obtazo.swiftlink.mirror.tv.R;
import com.obtazo.swiftlink.mirror.tv.album.AlbumFileManager;
import com.obtazo.swiftlink.mirror.tv.ui.SpacesItemDecoration;

import org.apache.log4j.Logger;

import app.util.PermissionUtil;

import app.download.client.AlbumChangeListener;
import app.download.client.WallPaperManager;
import app.download.client.WallpaperAdapter;

public class AlbumsAndWallpaperActivity extends BaseActivity2 implements AlbumChangeListener, AlbumFileManager.OnFileChangeListener
{
    private RecyclerView recyclerView;
    private WallpaperAdapter adapter;
    private ConstraintLayout pageLayout;
    private Logger logger = Logger.getLogger(AlbumsAndWallpaperActivity.class);
    /**
     * Holds -1 until the first onPause stores the adapter's position, and onResume hands this
     * value back to the adapter.
     */
    int savedScrollPosition = -1;

    private void setupRecycler()
    {
        recyclerView = findViewById(R.id.wallpaper_recycler);
        adapter = new WallpaperAdapter(this);
        GridLayoutManager gridLayoutManager;
        // Uses two columns or one, depending on the application-wide orientation flag.
        if (MirrorApplication.getInstance().isPortrait())
            gridLayoutManager = new GridLayoutManager(this, 2);
        else
            gridLayoutManager = new GridLayoutManager(this, 1);
        recyclerView.setLayoutManager(gridLayoutManager);

        SpacesItemDecoration spaceItemDecoration = new SpacesItemDecoration(this, 20, 5, true);
        spaceItemDecoration.setOrientation(DividerItemDecoration.VERTICAL);
        // With a transparent drawable, the decoration adds spacing between items but draws no
        // visible line.
        spaceItemDecoration.setDrawable(new ColorDrawable(Color.TRANSPARENT)); //透明
        recyclerView.addItemDecoration(spaceItemDecoration);

        recyclerView.setAdapter(adapter);
        // From here on, the wallpaper manager reports album changes to this activity through
        // onAlbumsChanged.
        WallPaperManager.getInstance().setListener(this);

        recyclerView.post(() -> requestFirstItemFocus());
    }

    /**
     * When the grid has no children yet, getChildAt(0) returns null; the resulting exception is
     * logged rather than thrown.
     */
    private void requestFirstItemFocus()
    {
        try
        {
            recyclerView.getChildAt(0).requestFocus();
        } catch (Exception e)
        {
            logger.info("recyclerView requestFocus error. e:" + e);
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Clearing the adapter makes any file or album callback that still arrives after
        // destruction skip its refresh, because both check for null.
        adapter = null;
        try
        {
            // Undoes the registration made in initData; a failure here is only logged, so teardown
            // still completes.
            AlbumFileManager.getInstance().removeFileChangeListener(this);
        } catch (Exception e)
        {
            logger.info("onDestroy: " + e.getMessage());
        }
    }

    @Override
    public void onFileChanged(String folderPath)
    {
        // 处理文件夹变化
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // 更新UI
                if (adapter != null)
                {
                    adapter.refreshItems();
                }
            }
        });
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        savedScrollPosition = adapter.getSavedPosition();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The items are refreshed on every return to the screen, so changes made while another
        // screen was in front are picked up.
        adapter.restorePosition(savedScrollPosition);
        adapter.refreshItems();
    }

    @Override
    protected int getContentLayoutId()
    {
        if (MirrorApplication.getInstance().isPortrait())
            return R.layout.activity_albums_and_wallpaper;
        else
            return R.layout.activity_albums_and_wallpaper_portrait;
    }

    @Override
    protected void initListeners()
    {
        super.initListeners();
        // On Android 13 and later this check is skipped entirely. Below that, a missing
        // READ_EXTERNAL_STORAGE grant opens the storage permission dialog.
        if (!AlbumFileManager.isAndroid13OrLater())
        {
            //读取存储权限
            if (!PermissionUtil.checkPermissionGranted(this, Manifest.permission.READ_EXTERNAL_STORAGE))
                PermissionUtil.showStoragePermissionDialog(this, getSupportFragmentManager());
        }
    }

    @Override
    protected void initViews()
    {
        super.initViews();
        findViewById(R.id.wallpaper_activity_back).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

    }

    @Override
    public void onAlbumsChanged()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (adapter != null)
                {
                    adapter.refreshItems();
                }
            }
        });
    }


    @Override
    protected void initData(Bundle savedInstanceState)
    {
        super.initData(savedInstanceState);
        // The manager is re-initialised before the adapter is built. The file listener is added
        // only after setupRecycler, so a folder change arriving after registration finds the
        // adapter already created.
        WallPaperManager.getInstance().retryInit();
        pageLayout = findViewById(R.id.wallpaper_page);
        setupRecycler();
        AlbumFileManager.getInstance().addFileChangeListener(this);
    }
}
