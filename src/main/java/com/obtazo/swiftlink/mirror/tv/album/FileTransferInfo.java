/*
 * Holds one file's transfer status and passes every progress or state change to an optional
 * TransferListener, tagged with key. When built from an AlbumItem it copies the file's path and
 * name and sets state by checking the disk. Both constructors leave key null, and the listener
 * receives it as it stands.
 */
package com.obtazo.swiftlink.mirror.tv.album;

import app.util.DownloadState;
import app.util.TaskState;

import java.io.File;

public class FileTransferInfo {
    public String absolutePath;
    public String fileName;
    public String path;
    public String key;
    public DownloadState state;
    public TaskState failReason;
    public float progress;
    boolean hasFile = false;
    TransferListener listener = null;

    public interface TransferListener{
         void onProgressChanged(String key, float progress);
         void onStateChanged(String key, DownloadState state, TaskState failReason);
    }

    public FileTransferInfo(){

    }

    /**
     * hasFile becomes true only when the item resolves to a File; otherwise every field stays null
     * and isValid returns false.
     */
    public FileTransferInfo(AlbumItem item){
        if(item !=null && item.getFile()!=null){
            File file = item.getFile();
            hasFile = true;
            // The disk is checked once here, so a file created or deleted later is not seen until
            // setState is called.
            state = file.exists() ? DownloadState.Exist : DownloadState.NotExist;
            absolutePath = file.getAbsolutePath();
            fileName = file.getName();
            path = file.getAbsolutePath();
        }
    }

    public boolean isValid(){
        return hasFile;
    }

    public void setListener(TransferListener listener){
        this.listener = listener;
    }

    /**
     * The listener is called on every call, even when the value has not changed.
     */
    public void setProgress(float _progress){
        this.progress = _progress;
        if(listener!=null){
            listener.onProgressChanged(key, progress);
        }
    }
    public void setState(DownloadState _state, TaskState _failReason){
        this.state = _state;
        this.failReason = _failReason;
        if(listener!=null){
            listener.onStateChanged(key, state, failReason);
        }
    }


}
