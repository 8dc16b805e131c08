/*
 * Shows the album photos in an 8-column grid and keeps it in step with AlbumFileManager. While
 * attached, the fragment is registered as a file-change listener. File changes, the initial view
 * setup and both permission callbacks all call refreshFiles, which loads the file list on a
 * background thread. The result is posted to the UI thread, which switches between the loading,
 * no-photo and has-photo containers and passes the list to AlbumAdapter. Without
 * READ_EXTERNAL_STORAGE, a no-permission container with a grant button is shown, and a later grant
 * hides it and starts a load.
 */
package com.obtazo.swiftlink.mirror.tv.fragment;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.obtazo.swiftlink.mirror.analytics.UMengManager;
import com.obtazo.swiftlink.mirror.tv.R;
import com.obtazo.swiftlink.mirror.tv.album.AlbumFileManager;
import com.obtazo.swiftlink.mirror.tv.album.AlbumShowActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import app.util.PermissionUtil;

public class AlbumFragment extends Fragment implements AlbumFileManager.OnFileChangeListener, View.OnClickListener {
    private View mNoPhotoContainer;
    private View mHasPhotoContainer;
    private View mNoPermissionContainer;
    private View mLoadingContainer;

    private AlbumAdapter mAlbumAdapter;

    /**
     * Keeps refreshFiles loads from overlapping. Set when a load starts and cleared in its
     * UI-thread callback, or when the load ends while the fragment is not added.
     */
    private AtomicBoolean mIsRefreshing = new AtomicBoolean(false);

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_album, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mNoPermissionContainer = view.findViewById(R.id.no_permission_container);
        mNoPhotoContainer = view.findViewById(R.id.no_photo_container);
        mHasPhotoContainer = view.findViewById(R.id.has_photo_container);
        mLoadingContainer = view.findViewById(R.id.loading_container);
        RecyclerView recyclerView = view.findViewById(R.id.photo_grid);
        View buttonView = view.findViewById(R.id.play);
        buttonView.setOnClickListener(this);
        view.findViewById(R.id.grant).setOnClickListener(this);

        // The adapter is kept in a field because refreshFiles reads its item count and passes it
        // the loaded files.
        recyclerView.setAdapter(mAlbumAdapter = new AlbumAdapter());
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 8));
        // The grid is kept out of focus handling, so D-pad focus stays on the play and grant
        // buttons; from API 26 the int form of setFocusable is also used.
        recyclerView.setFocusable(false);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            recyclerView.setFocusable(View.NOT_FOCUSABLE);
        }

        // With the permission already granted the list loads at once. Otherwise the no-permission
        // container stays visible, and the request is made here only when shouldShowRationale is
        // true; the grant button can request it at any time.
        if (PermissionUtil.checkPermissionGranted(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
            refreshFiles();
        } else {
            mNoPermissionContainer.setVisibility(View.VISIBLE);
            if (PermissionUtil.shouldShowRationale(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
                PermissionUtil.requestPermission(getActivity(), this, Manifest.permission.READ_EXTERNAL_STORAGE, R.string.error_no_storage_permission);
            }
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Registered on attach and removed on detach, so file changes reach this fragment only
        // while it is attached.
        AlbumFileManager.getInstance().addFileChangeListener(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        AlbumFileManager.getInstance().removeFileChangeListener(this);
    }

    @Override
    public void onFileChanged(String path) {
        // Change callbacks may arrive off the UI thread; the refresh is posted to the activity's
        // UI thread and skipped when the fragment is not added.
        if (isAdded()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshFiles();
                }
            });

        }
    }

    private void refreshFiles() {
        // getAndSet returns the old value, so only the call that flips false to true starts a
        // load. A change that arrives while a load runs is skipped, not queued, and is picked up
        // only by a later refresh.
        if (!mIsRefreshing.getAndSet(true)) {
            // The loading container appears only when the grid is empty; a refresh with photos
            // already shown keeps them visible until the new list arrives.
            if (mAlbumAdapter.getItemCount() == 0) {
                mLoadingContainer.setVisibility(View.VISIBLE);
                mNoPhotoContainer.setVisibility(View.INVISIBLE);
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Runs on the new thread so the file scan does not block the UI thread.
                    final List<File> files = AlbumFileManager.getInstance().getFileListByType("MY_ALBUM_PHOTO");
                    // When the fragment is no longer added, the flag is still cleared below;
                    // otherwise it would stay set and block every later refresh.
                    if (isAdded()) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mLoadingContainer.setVisibility(View.INVISIBLE);
                                // A null list is treated like an empty one: the no-photo container
                                // is shown and the grid is hidden.
                                if (files == null || files.isEmpty()) {
                                    mNoPhotoContainer.setVisibility(View.VISIBLE);
                                    mHasPhotoContainer.setVisibility(View.INVISIBLE);
                                } else {
                                    mNoPhotoContainer.setVisibility(View.INVISIBLE);
                                    mHasPhotoContainer.setVisibility(View.VISIBLE);
                                }
                                mAlbumAdapter.setFiles(files);
                                // Cleared only after the new list has been handed to the adapter,
                                // so the next refresh sees the current item count.
                                mIsRefreshing.set(false);
                            }
                        });
                    } else {
                        mIsRefreshing.set(false);
                    }
                }
            }).start();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.play: {
                Intent intent = new Intent(getContext(), AlbumShowActivity.class);
                getContext().startActivity(intent);
                // Records an analytics event each time the album slideshow is started.
                UMengManager.sendEvent("Play_Album");
                break;
            }
            case R.id.grant: {
                // Same request as the initial setup, but made every time the grant button is
                // pressed.
                PermissionUtil.requestPermission(getActivity(), this, Manifest.permission.READ_EXTERNAL_STORAGE, R.string.error_no_storage_permission);
                break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        /* 默认权限都已授予 */
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        // Empty or mismatched arrays are ignored, since each permission must pair with the grant
        // result at the same index.
        if (permissions.length == 0 ||
                grantResults.length == 0) {
            return;
        }

        if (permissions.length != grantResults.length) {
            return;
        }

        for (int i = 0; i < permissions.length; i++) {
            // Refreshes only when READ_EXTERNAL_STORAGE itself is in the result and was granted; a
            // denial leaves the no-permission container visible.
            if (TextUtils.equals(Manifest.permission.READ_EXTERNAL_STORAGE, permissions[i]) && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                mNoPermissionContainer.setVisibility(View.INVISIBLE);
                refreshFiles();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For request code 99 the permission is checked again directly, and on success the
        // no-permission container is hidden and the list is loaded.
        if (requestCode == 99) {
            if (PermissionUtil.checkPermissionGranted(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
                mNoPermissionContainer.setVisibility(View.INVISIBLE);
                refreshFiles();
            }
        }
    }

    /**
     * Grid adapter over a private copy of the file list; each cell loads one image file with
     * Glide.
     */
    private class AlbumAdapter extends RecyclerView.Adapter<AlbumViewHolder> {
        private List<File> mFiles = new ArrayList<>();

        /**
         * Copies the given list into mFiles on the UI thread and redraws the whole grid. A null
         * list clears the grid, and nothing changes when the fragment is not added.
         */
        void setFiles(final List<File> files) {
            if (isAdded()) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mFiles.clear();
                        if (files != null) {
                            mFiles.addAll(files);
                        }
                        notifyDataSetChanged();
                    }
                });
            }
        }

        @NonNull
        @Override
        public AlbumViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_album_photo, parent, false);
            AlbumViewHolder albumViewHolder = new AlbumViewHolder(itemView);
            return albumViewHolder;
        }

        @Override
        public void onBindViewHolder(@NonNull AlbumViewHolder holder, int position) {
            File file = mFiles.get(position);
            // Glide shows the bundled photo drawable when a file fails to load.
            Glide.with(getContext()).load(file).error(R.drawable.photo).into(holder.mImageView);
        }

        @Override
        public int getItemCount() {
            return mFiles.size();
        }
    }

    /**
     * Holds the thumbnail ImageView of one grid cell, so onBindViewHolder does not look it up on
     * every bind.
     */
    private class AlbumViewHolder extends RecyclerView.ViewHolder {
        ImageView mImageView;

        AlbumViewHolder(@NonNull View itemView) {
            super(itemView);
            mImageView = itemView.findViewById(R.id.thumbnail);
        }
    }
}
