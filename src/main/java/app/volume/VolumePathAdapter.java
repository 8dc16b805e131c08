/*
 * The volume list is copied once when the adapter is built and never refreshed, so each row keeps
 * the space figures read at that moment; binding only moves focus, and a click writes the choice
 * to the application setting before VolumeManager is told, then refreshes the folder text and
 * closes the dialog.
 */
package app.volume;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obtazo.swiftlink.mirror.tv.MirrorApplication;
import com.obtazo.swiftlink.mirror.tv.R;
import com.obtazo.swiftlink.mirror.tv.ui.dialog.SelectVolumePathDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.util.ByteFormat;

/**
 * One row per writable storage volume that VolumeManager knows, with its free and total space.
 * Choosing a row stores it as the selected volume, moves the app's folders there and closes the
 * dialog. The description view shows the folder the app saves to.
 */
public class VolumePathAdapter extends RecyclerView.Adapter<VolumeViewHolder> {
    private final SelectVolumePathDialog dialog;
    private final Context context;
    private final TextView descText;
    private final List<VolumeInfo> volumes = new ArrayList<>();

    public VolumePathAdapter(SelectVolumePathDialog dialog, Context context, TextView descText) {
        this.dialog = dialog;
        this.context = context;
        this.descText = descText;
        // A volume mounted or removed after this point does not appear or disappear until a new
        // adapter is made.
        volumes.addAll(VolumeManager.getInstance().updateAndGetVolumes());
        showCurrentFolder();
    }

    private void showCurrentFolder() {
        File dir = VolumeManager.getInstance().getPicturesDir();
        if (descText != null && dir != null) {
            // The parent of the Pictures folder is shown, e.g. ".../files" for
            // ".../files/Pictures".
            descText.setText(dir.getParent());
        }
    }

    @NonNull
    @Override
    public VolumeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.volume_path_item, parent, false);
        return new VolumeViewHolder(view, dialog);
    }

    @Override
    public void onBindViewHolder(@NonNull VolumeViewHolder holder, int position) {
        final VolumeInfo info = volumes.get(position);
        holder.itemText.setText(info.description);
        holder.nameText.setText(new File(info.path).getName());
        holder.pathText.setText(info.path);
        holder.sizeText.setText(ByteFormat.formatSize(info.usableSpace) + " / " + ByteFormat.formatSize(info.totalSpace));
        String selected = MirrorApplication.getInstance().getSelectVolume();
        // Matching is by prefix, so a stored selection "/storage/emulated" focuses the row for
        // "/storage/emulated/0"; a null or empty selection focuses no row.
        if (selected != null && !selected.isEmpty() && info.path.startsWith(selected)) {
            holder.itemCard.requestFocus();
        }
        holder.itemView.setOnClickListener(view -> {
            MirrorApplication.getInstance().setSelectVolume(info.path);
            VolumeManager.getInstance().setCurrentVolume(info.path);
            // Runs after setCurrentVolume so the text reads the folder on the newly chosen volume.
            showCurrentFolder();
            holder.dialog.dismiss();
        });
    }

    @Override
    public int getItemCount() {
        return volumes.size();
    }
}
