/*
 * Displays a PDF whose path arrives in the FILE_PATH extra as a vertical list with one bitmap per
 * page, each page rendered when its row is bound. initData records the file type, name and size in
 * an analytics event and opens the file. finishWithResult queues that event once: as success when
 * the renderer opens, or as failure when the file is absent or cannot be read, in which case a
 * toast is shown and the screen closes. D-pad up and down move one page at a time, and onDestroy
 * closes the renderer and the file descriptor.
 */
package com.obtazo.swiftlink.mirror.tv.Activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obtazo.swiftlink.mirror.analytics.model.EventFileItemMoreInfo;
import com.obtazo.swiftlink.mirror.analytics.model.NeroMessage;
import com.obtazo.swiftlink.mirror.tv.MirrorApplication;
import com.obtazo.swiftlink.mirror.tv.R;

import java.io.File;
import java.io.IOException;
import java.util.logging.Logger;

import app.analytics.AnalyticsManager;
import app.util.FileUtils;
import app.util.SpanUtil;
import app.util.ToastUtil;

public class PdfOpenActivity extends BaseActivity2 {
    private RecyclerView pageList;
    private PdfRenderer pdfRenderer;
    private PdfPageAdapter pageAdapter;
    private ParcelFileDescriptor fileDescriptor;
    /**
     * Index of the page that D-pad navigation last scrolled to, kept between 0 and page count
     * minus 1; only onKeyDown changes it.
     */
    private int currentPage = 0;
    private Logger logger = Logger.getLogger(PdfOpenActivity.class.getName());
    EventFileItemMoreInfo fileInfo;
    /**
     * True until the analytics event has been queued; finishWithResult clears it, so later calls
     * send nothing.
     */
    boolean resultSent = true;
    /**
     * Stores the path under the same "FILE_PATH" key that initData reads.
     */
    public static Intent createIntent(Context context, String filePath) {
        Intent intent = new Intent(context, PdfOpenActivity.class);
        intent.putExtra("FILE_PATH", filePath);
        return intent;
    }

    private void openPdf(String filePath) throws IOException {
        File file = new File(filePath);
        // An absent file fails here without throwing, so initData returns right after and does not
        // show its own failure toast.
        if (!file.exists()){
            logger.info("pdf file does not exist ");
            ToastUtil.getInstance().showLongToast(R.string.file_open_failed, this);
            finishWithResult(EventFileItemMoreInfo.FAIL);
            finish();
            return;
        }
        // Read-only descriptor kept in a field so onDestroy can close it. The PdfRenderer
        // constructor may throw IOException, which initData turns into the failure path.
        fileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        pdfRenderer = new PdfRenderer(fileDescriptor);
        pageAdapter = new PdfPageAdapter(pdfRenderer, this);
        pageList.setAdapter(pageAdapter);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        pageList.setLayoutManager(layoutManager);

        // Success is reported as soon as the renderer is created and the adapter is set, before
        // any page is drawn.
        finishWithResult(EventFileItemMoreInfo.SUCCESS);
        FileActivity.pendingAlbumReset = true;
    }

    private void finishWithResult(int result) {
        if(resultSent){
            resultSent = false;
            // fileInfo must already exist; initData creates it before calling openPdf.
            fileInfo.setResult(result);
            AnalyticsManager.getInstance().queueEvent(fileInfo.toJson(), NeroMessage.EVENT_FILE_ITEM_CLICK);
        }
    }
    // Adapter for PDF pages
    class PdfPageAdapter extends RecyclerView.Adapter<PdfPageAdapter.PageViewHolder> {
        private PdfRenderer renderer;
        private DisplayMetrics displayMetrics;
        private Context context;
        PdfPageAdapter(PdfRenderer renderer, Context context) {
            this.renderer = renderer;
            this.displayMetrics = SpanUtil.getDisplayMetrics(MirrorApplication.getInstance());
            this.context = context;
        }

        @Override
        public PageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = getLayoutInflater().inflate(R.layout.item_pdf_page, parent, false);
            return new PageViewHolder(view);
        }

        @Override
        public void onBindViewHolder(PageViewHolder holder, int position) {
            try {
                // 使用 position 来获取页面，而不是 holder
                PdfRenderer.Page page = renderer.openPage(position);

                int height = displayMetrics.heightPixels;
                // The bitmap height is the screen height and the width follows the page's aspect
                // ratio; for example, a 612 by 792 page on a 1080-pixel-high screen gives 1080 /
                // 792 * 612 = 834.5, truncated to 834.
                int width = (int) (height * 1.0 / page.getHeight() * 1.0 * page.getWidth());
                // In portrait the screen width is used as the bitmap height instead, with the
                // width scaled the same way.
                if(!MirrorApplication.getInstance().isLandscape()){ // 竖屏时以屏幕宽度作为页面高度
                    height = displayMetrics.widthPixels;
                    width = (int) (height * 1.0  / page.getHeight() * 1.0 * page.getWidth());
                }
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                // Filled white first, because render draws onto the bitmap as it is and parts the
                // page leaves unpainted would otherwise stay transparent.
                canvas.drawColor(Color.WHITE);

                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                holder.pageImage.setImageBitmap(bitmap);

                // 关闭页面
                page.close();
            } catch (Exception e) {
                // A page that fails to render is only logged; the row keeps whatever image it
                // already had.
                e.printStackTrace();
            }
        }

        @Override
    public int getItemCount() {
        // Zero before a renderer exists, so the list then shows nothing.
        return (renderer != null) ? renderer.getPageCount() : 0;
    }

    class PageViewHolder extends RecyclerView.ViewHolder {
        ImageView pageImage;

        PageViewHolder(View itemView) {
            super(itemView);
            pageImage = itemView.findViewById(R.id.item_pdf_page_imageView);
        }
    }
}

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // The renderer is closed before its descriptor.
        if (pdfRenderer != null) {
            pdfRenderer.close();
        }
        if (fileDescriptor != null) {
            try {
                fileDescriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if(pageAdapter != null){
            pageAdapter = null;
        }
    }
    // Handle keyboard navigation
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_DOWN:
                // Example: with 3 pages and currentPage at 2, the test 3 < 3 is false, so the
                // bottom toast shows instead of scrolling. Both arrows return true, so the list
                // never handles them itself.
                if (currentPage + 1< pageAdapter.getItemCount()) {
                    currentPage++;
                    pageList.scrollToPosition(currentPage); // Scroll down one page
                }else{
                    ToastUtil.getInstance().showLongToast(R.string.pdf_bottom, this);
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_UP:
                if (currentPage > 0) {
                    currentPage--;
                    pageList.scrollToPosition(currentPage); // Scroll up one page
                }else{
                    ToastUtil.getInstance().showLongToast(R.string.pdf_top, this);
                }
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Returns the layout ID for the content view.
     * @return Layout ID for the content view.
     */
    @Override
    protected int getContentLayoutId() {
        return R.layout.activity_pdf_open;
    }

    /**
     * Initializes the data for this screen and sets up the RecyclerView
     * to display PDF pages.
     */
    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);
        pageList = findViewById(R.id.activity_pdf_viewPager);
        String filePath = getIntent().getStringExtra("FILE_PATH");

        File file = new File(filePath);
        String fileExtension = FileUtils.getFileExtension(file.getAbsolutePath());
        String filename = file.getName();
        // File.length returns 0 for a file that does not exist, so the event is still built, with
        // size 0.
        long fileSize = file.length(); // In bytes

        // Created with SUCCESS; finishWithResult overwrites the result before sending.
        fileInfo = new EventFileItemMoreInfo(fileExtension, filename, fileSize, 0 ,0, EventFileItemMoreInfo.SUCCESS);
        if (filePath != null && !filePath.isEmpty()) {
            try {
                openPdf(filePath);
                return;
            }catch (IOException e){
                logger.info("file open failed ," + e.getMessage());
            }
        }else{
            logger.info("file path is empty");
        }
        // Reached after an empty path or an IOException; finishWithResult queues the failure
        // unless a result was already sent.
        ToastUtil.getInstance().showLongToast(R.string.file_open_failed, this);
        finishWithResult(EventFileItemMoreInfo.FAIL);
        finish();
    }
}
