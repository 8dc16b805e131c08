/*
 * RecyclerView adapter that shows AppInfo entries as rows with an icon and a label, inflated from
 * item_app. Binding attaches a click handler that passes the row's item to the optional
 * OnAppClickListener. It also attaches a focus handler that highlights the row while it has focus.
 * The list is kept by reference, so whoever changes it must notify the adapter.
 */
package app.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obtazo.swiftlink.mirror.tv.R;

import java.util.List;

public class AppListAdapter extends RecyclerView.Adapter<AppListAdapter.AppViewHolder> {
   private Context context;
   private List<AppInfo> items;
   private AppListAdapter.OnAppClickListener listener;

   public AppListAdapter(Context context, List<AppInfo> items, AppListAdapter.OnAppClickListener listener) {
      this.context = context;
      this.items = items;
      this.listener = listener;
   }

   /**
    * The listener is read at click time, so a null listener makes clicks do nothing.
    */
   private void dispatchClick(AppInfo item, View view) {
      AppListAdapter.OnAppClickListener current = this.listener;
      if(current != null) {
         current.onAppClick(item);
      }
   }

   // Translucent white background while the item has focus
   private static void setHighlight(View view, boolean hasFocus) {
      view.setBackgroundColor(hasFocus ? 0x33FFFFFF : 0);
   }

   @Override
   public void onBindViewHolder(AppListAdapter.AppViewHolder holder, int position) {
      // Each bind replaces both listeners on the recycled holder, so a click always reports the
      // item that row currently shows.
      final AppInfo item = this.items.get(position);
      holder.icon.setImageDrawable(item.icon);
      holder.name.setText(item.label);
      holder.itemView.setOnClickListener(view -> dispatchClick(item, view));
      holder.itemView.setOnFocusChangeListener((view, hasFocus) -> setHighlight(view, hasFocus));
   }

   @Override
   public AppListAdapter.AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      // Passes the parent so the layout params resolve, but not attach, because RecyclerView adds
      // the view itself.
      return new AppListAdapter.AppViewHolder(LayoutInflater.from(this.context).inflate(R.layout.item_app, parent, false));
   }

   @Override
   public int getItemCount() {
      return this.items.size();
   }

   static class AppViewHolder extends RecyclerView.ViewHolder {
      ImageView icon;
      TextView name;

      /**
       * Looks up the child views once per holder so that binding does not repeat findViewById.
       */
      public AppViewHolder(View view) {
         super(view);
         this.icon = view.findViewById(R.id.icon);
         this.name = view.findViewById(R.id.name);
      }
   }

   public interface OnAppClickListener {
      void onAppClick(AppInfo app);
   }
}
