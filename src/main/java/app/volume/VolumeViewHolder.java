/*
 * Holds the views of one volume row in a RecyclerView list, found once by id, together with the
 * volume-selection dialog that owns the list.
 */
package app.volume;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obtazo.swiftlink.mirror.tv.R;
import com.obtazo.swiftlink.mirror.tv.ui.ColorfulStrokeCard;
import com.obtazo.swiftlink.mirror.tv.ui.dialog.SelectVolumePathDialog;

// 自定义ViewHolder，持有每个Item的的所有界面元素

public class VolumeViewHolder extends RecyclerView.ViewHolder {
    TextView itemText;
    TextView nameText;
    TextView pathText;
    TextView sizeText;
    ColorfulStrokeCard itemCard;
    SelectVolumePathDialog dialog;

    /**
     * Resolves each view when the holder is created so binding can reuse them, and keeps the given
     * dialog.
     */
    public VolumeViewHolder(View view, SelectVolumePathDialog dialog) {
        super(view);
        itemText = view.findViewById(R.id.volume_item_txt);
        nameText = view.findViewById(R.id.volumeName);
        pathText = view.findViewById(R.id.volumePath);
        sizeText = view.findViewById(R.id.volumeSize);
        itemCard = view.findViewById(R.id.volume_item);
        this.dialog = dialog;
    }


}
