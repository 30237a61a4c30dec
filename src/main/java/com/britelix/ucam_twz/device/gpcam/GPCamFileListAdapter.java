/*
 * Backs a list view of camera files: it keeps the items in display order, tracks edit and check
 * state, sends delete and lock commands through CamWrapper, and loads thumbnails in the
 * background. getView first shows a placeholder. When no cached bitmap matches the item, getView
 * puts the item at the front of a bounded deque. One worker thread takes items from that deque,
 * decodes the thumbnail file into ImageMemoryCache and posts UPDATE_ITEM to a Handler, which
 * redraws the list. startThumThread must run before any row is drawn, because addToLoadQueue locks
 * on the deque that startThumThread creates.
 */
package com.britelix.ucam_twz.device.gpcam;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.britelix.ucam_twz.R;
import com.britelix.utils.BitmapUtils;
import com.britelix.utils.Deque;
import com.britelix.utils.ImageMemoryCache;

import tortenia.com.GPCamLib.CamWrapper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@SuppressLint("ResourceAsColor")
public class GPCamFileListAdapter extends BaseAdapter {

    /**
     * Message code the worker posts after caching a thumbnail; MediaAdapterHandler redraws the
     * list only for this code.
     */
    private static final int UPDATE_ITEM = 1;

    private List<GPCamFileListItem> mFileListItems = new ArrayList<GPCamFileListItem>();
    private Context mContext;
    private LayoutInflater mLayoutInflater;

    private Deque<GPCamFileListItem> mDeque;
    /**
     * Position highlighted in getView; -1 means no row, since positions start at 0.
     */
    private int mDefaultSelection = -1;
    /**
     * Rough count of pending thumbnail requests: it rises on each enqueue and falls when the
     * worker finishes an item or a front insert trims the tail.
     */
    private int mRunningCount;
    /**
     * Capacity given to the deque and the count at which front inserts drop the tail request; -1
     * turns thumbnail loading off in addToLoadQueue.
     */
    private int mMaxDeque = 15;

    private GpCamMediaAdapterThread mAdapterThread = null;
    /**
     * Built with the default Handler constructor, so it is bound to the Looper of the thread that
     * constructs the adapter; the worker's redraw requests run there.
     */
    private MediaAdapterHandler mHandler = new MediaAdapterHandler(this);

    private boolean mbEdit;
    private boolean mbSelectAll;

    public GPCamFileListAdapter(Context context) {
        mContext = context;
        mLayoutInflater = LayoutInflater.from(mContext);
        mbEdit = false;
        mbSelectAll = false;
    }

    /**
     * Appends without notifyDataSetChanged, so after adding a batch the caller must notify once
     * itself.
     */
    public void addFile(GPCamFileListItem item) {
        mFileListItems.add(item);
    }

    /**
     * Updates the list and view first, then drops the cached bitmap and deletes the thumbnail
     * file; a null item or an empty thumbnail path skips that cleanup.
     */
    public void delFile(GPCamFileListItem item) {
        mFileListItems.remove(item);
        this.notifyDataSetChanged();

        if (item != null && !TextUtils.isEmpty(item.getThumPath())) {
            ImageMemoryCache.get().removeBitmapFromMemory(item.getThumPath());
            File f = new File(item.getThumPath());
            f.delete();
        }
    }

    /**
     * Leaving edit mode here resets the select-all toggle and redraws the now empty list.
     */
    public void clear() {
        mFileListItems.clear();
        setEdit(false);
    }

    /**
     * Linear search for an exact match on mTime; if two items share a time the first wins, and a
     * null or empty time gives -1 without searching.
     */
    public int getPositionFromTime(String time) {
        if (TextUtils.isEmpty(time)) {
            return -1;
        }
        for (int i = 0; i < mFileListItems.size(); ++i) {
            if (time.equals(mFileListItems.get(i).mTime)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Leaving edit mode unchecks every item and resets the toggle, so the next edit session starts
     * with nothing selected; entering edit mode keeps existing checks.
     */
    public void setEdit(boolean bEdit) {
        mbEdit = bEdit;
        if (!mbEdit) {
            for (int i = 0; i < mFileListItems.size(); ++i) {
                mFileListItems.get(i).setCheck(false);
            }
            mbSelectAll = false;
        }
        this.notifyDataSetChanged();
    }

    public boolean isEdit() {
        return mbEdit;
    }

    /**
     * Acts as a toggle driven by mbSelectAll rather than by the actual checks, so after a manual
     * uncheck a second call still clears all items.
     */
    public void selectAll() {
        if (mbSelectAll) {
            for (int i = 0; i < mFileListItems.size(); ++i) {
                mFileListItems.get(i).setCheck(false);
            }
            mbSelectAll = false;
            this.notifyDataSetChanged();

        } else {
            for (int i = 0; i < mFileListItems.size(); ++i) {
                mFileListItems.get(i).setCheck(true);
            }
            mbSelectAll = true;
            this.notifyDataSetChanged();
        }
    }

    /**
     * True when no non-null item is checked.
     */
    public boolean isSelectEmpty() {
        List<GPCamFileListItem> del = new ArrayList<GPCamFileListItem>();
        for (int i = 0; i < mFileListItems.size(); ++i) {
            GPCamFileListItem item = mFileListItems.get(i);
            if (item != null) {
                if (item.isChecked()) {
                    del.add(item);
                }
            }
        }

        return del.isEmpty();
    }

    /**
     * Checked items that are locked are never deleted. Each delete sends the item's current list
     * index and then removes it, so indexes of later items shift down; e.g. checked items at 2 and
     * 5 send 2, then 4. The 500 ms sleep after each command blocks the calling thread for half a
     * second per file.
     */
    public void delSelect() {
        List<GPCamFileListItem> del = new ArrayList<GPCamFileListItem>();
        for (int i = 0; i < mFileListItems.size(); ++i) {
            GPCamFileListItem item = mFileListItems.get(i);
            if (item != null) {
                if (!item.isProtected() && item.isChecked()) { // 锁定的文件不删除
                    del.add(item);
                }
            }
        }
        for (int i = 0; i < del.size(); ++i) {
            GPCamFileListItem item = del.get(i);
            int index = mFileListItems.indexOf(item);
            CamWrapper.getComWrapperInstance().GPCamSendDeleteFile(index);

            ImageMemoryCache.get().removeBitmapFromMemory(item.getThumPath());
            File f = new File(item.getThumPath());
            f.delete();
            mFileListItems.remove(item);

            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        this.notifyDataSetChanged();
    }

    /**
     * 锁定选择文件
     */
    public void lockSelect() {
        // Each checked item has its lock flag flipped, and the new state is sent with the id
        // parsed from its name; an id that is not numeric throws NumberFormatException.
        for (int i = 0; i < mFileListItems.size(); ++i) {
            GPCamFileListItem item = mFileListItems.get(i);
            if (item != null) {
                if (item.isChecked()) {
                    item.mbLock = !item.isProtected();
                    int id = Integer.parseInt(item.getId());
                    CamWrapper.getComWrapperInstance().GPCamSendVideoLock(id, item.mbLock);
                }
            }
        }
        this.notifyDataSetChanged();
    }

    /**
     * Joins names with & between them and none at the end, e.g. "A.jpg&B.mp4"; an empty list gives
     * an empty string.
     */
    public String getAllFilesName() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < mFileListItems.size(); ++i) {
            if (i == (mFileListItems.size() - 1)) {
                sb.append(mFileListItems.get(i).mName);
            } else {
                sb.append(mFileListItems.get(i).mName + "&");
            }
        }

        return sb.toString();
    }

    /**
     * Same & join as getAllFilesName, applied to the mFileIndex values.
     */
    public String getAllFilesId() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < mFileListItems.size(); ++i) {
            if (i == (mFileListItems.size() - 1)) {
                sb.append(mFileListItems.get(i).mFileIndex);
            } else {
                sb.append(mFileListItems.get(i).mFileIndex + "&");
            }
        }
        return sb.toString();
    }

    /**
     * 获取指定索引的下个文件
     */
    public GPCamFileListItem getNextItem(int index) {
        // Matches mFileIndex equal to index + 1, not the list position index + 1; with no match it
        // wraps to the first item, and on an empty list get(0) throws IndexOutOfBoundsException.
        GPCamFileListItem item;
        for (int i = 0; i < mFileListItems.size(); ++i) {
            item = mFileListItems.get(i);
            if (item.mFileIndex == (index +1)) {
                return item;
            }
        }
        // 回到第一个
        return mFileListItems.get(0);
    }

    public void cleanThumSend() {
        for (int i = 0; i < mFileListItems.size(); ++i) {
            GPCamFileListItem item = mFileListItems.get(i);
            item.mbThumSend = false;
        }
    }

    @Override
    public int getCount() {
        return mFileListItems.size();
    }

    @Override
    public Object getItem(int position) {

        // An out-of-range position gives null instead of throwing; getView then leaves the row
        // contents unchanged.
        if (position < 0 || (position > mFileListItems.size() - 1)) {
            return null;
        }
        return mFileListItems.get(position);
    }

    public void setSelection(int position) {
        // An out-of-range position is ignored, so the previous highlight stays.
        if (position < 0 || position > mFileListItems.size() - 1) {
            return;
        }
        mDefaultSelection = position;
        this.notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // Inflation and findViewById run only for a new row; recycled rows reuse the ViewHolder
        // kept in their tag.
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.device_gpcam_file_list_item, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.mThum = (ImageView) convertView.findViewById(R.id.gpcam_item_thumb);
            viewHolder.mIcon = (ImageView) convertView.findViewById(R.id.gpcam_item_icon);
            viewHolder.mName = (TextView) convertView.findViewById(R.id.gpcam_item_name);
            viewHolder.mDataTime = (TextView) convertView.findViewById(R.id.gpcam_item_datetime);
            viewHolder.mOptFrame = convertView.findViewById(R.id.gpcam_item_opt_frame);
            viewHolder.mIconCheck = (ImageView) convertView.findViewById(R.id.gpcam_item_opt_check);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // 拼装显示信息
        GPCamFileListItem item = (GPCamFileListItem) getItem(position);
        if (item != null) {
            viewHolder.mName.setText(item.getDisplayName());
            viewHolder.mDataTime.setText(item.mTime);

            // The placeholder is set on every call so a recycled row never shows another item's
            // thumbnail while this one loads.
            if (item.isVideo()) {
                viewHolder.mThum.setImageResource(R.drawable.ic_novideo);
            } else {
                viewHolder.mThum.setImageResource(R.drawable.ic_nopicture);
            }

            // Videos get one of four icons chosen by the Ssly and lock flags; pictures hide the
            // icon.
            if (item.isVideo()) {
                if (item.isSsly()) {
                    if (item.isProtected()) {
                        viewHolder.mIcon.setImageResource(R.drawable.ic_thum_item_videosslylock);
                    } else {
                        viewHolder.mIcon.setImageResource(R.drawable.ic_thum_item_videossly);
                    }
                } else {
                    if (item.isProtected()) {
                        viewHolder.mIcon.setImageResource(R.drawable.ic_thum_item_videolock);
                    } else {
                        viewHolder.mIcon.setImageResource(R.drawable.ic_thum_item_video);
                    }
                }
                viewHolder.mIcon.setVisibility(View.VISIBLE);
            } else {
                viewHolder.mIcon.setVisibility(View.GONE);
            }

            // The cache is consulted only when the thumbnail file exists and its modified time,
            // formatted to the second, equals mTime. A stale file is deleted and its path cleared.
            // Any miss queues the item at the front, so rows just drawn load first.
            Bitmap tmpBm = null;
            if (!TextUtils.isEmpty(item.getThumPath())) {
                File thum = new File(item.getThumPath());
                if (thum.exists()) {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    String date = sdf.format(new Date(thum.lastModified()));
                    if (date.equals(item.mTime)) {
                        tmpBm = ImageMemoryCache.get().getBitmapFromMemory(item.getThumPath());
                    } else {
                        thum.delete();
                        item.mThumPath = "";
                    }
                }
            }
            if (tmpBm != null) {
                viewHolder.mThum.setImageBitmap(tmpBm);

            } else {
                // Every redraw without a cached bitmap queues the item again, so one item can
                // appear in the deque several times while scrolling.
                addToLoadQueue(item, true);
            }

            if (mbEdit) {
                viewHolder.mOptFrame.setVisibility(View.VISIBLE);
                if (item.isChecked()) {
                    viewHolder.mIconCheck.setImageResource(R.drawable.ic_check_yes);

                } else {
                    viewHolder.mIconCheck.setImageResource(R.drawable.ic_check_no);
                }

            } else {
                viewHolder.mOptFrame.setVisibility(View.GONE);
            }
        }
        if (position == mDefaultSelection) {
            // The alpha byte 0x80 makes the highlight about half transparent.
            convertView.setBackgroundColor(Color.parseColor("#801DA9FF"));
        } else {
            convertView.setBackground(null);
        }
        return convertView;
    }

    public void startThumThread() {
        cleanThumSend();
        // Only a capacity below 2 is replaced with 16, so the initial 15 stays.
        if (mMaxDeque < 2) {
            mMaxDeque = 16;
        }
        // The deque is created once and emptied on every start, which drops pending requests; the
        // worker thread is created only once.
        if (mDeque == null) {
            mDeque = new Deque<GPCamFileListItem>(mMaxDeque);
        }
        // Pending requests from the previous list are drained under the lock and the counter
        // restarts at 0.
        synchronized (mDeque) {
            while (mDeque.pollFirst() != null) {
            }
            mRunningCount = 0;
        }
        // At most one worker exists at a time; stopThumThread nulls the field, so the next start
        // makes a fresh thread.
        if (mAdapterThread == null) {
            mAdapterThread = new GpCamMediaAdapterThread();
            mAdapterThread.start();
        }
    }

    /**
     * Sets the exit flag and wakes the thread, so it leaves after its current item or at once
     * if it is waiting.
     */
    public void stopThumThread() {
        if (mAdapterThread != null) {
            mAdapterThread.stopThread();
            mAdapterThread = null;
        }
    }

    /**
     * 载入缩略图队列
     */
    protected void addToLoadQueue(GPCamFileListItem item, boolean atFront) {
        if (mMaxDeque == -1) { // 暂不支持缩略图
            return;
        }
        synchronized (mDeque) {
            // With a capacity of 15, the front insert that brings the count to 15 drops the tail
            // request and leaves the count at 14. Back inserts never trim.
            if (atFront) {
                mDeque.addFirst(item);
                mRunningCount++;
                if (mRunningCount >= mMaxDeque) {
                    mDeque.pollLast();
                    mRunningCount--;
                }
            } else {
                mDeque.addLast(item);
                mRunningCount++;
            }
            // Wakes the worker if it is waiting on an empty deque.
            mDeque.notify();
        }
    }

    /**
     * Runs on the worker thread and returns true only when a bitmap was decoded and cached. Each
     * failure path clears mThumPath, so getView does not look up the stale file again.
     */
    private boolean doWithDequeItem(GPCamFileListItem item) {
        if (item == null) {
            return false;
        }
        if (TextUtils.isEmpty(item.getThumPath())) {
            return false;
        }
        File thum = new File(item.getThumPath());
        // 无文件
        if (!thum.exists()) {
            item.mThumPath = "";
            item.mbThumSend = false;
            return false;
        }
        // 文件更新
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String date = sdf.format(new Date(thum.lastModified()));
        if (!date.equals(item.mTime)) {
            thum.delete();
            item.mThumPath = "";
            item.mbThumSend = false;
            return false;
        }

        // The 320 dp bound converted to pixels; e.g. density 3.0 gives 960.
        int nTmpMaxSize = (int)(320 * mContext.getResources().getDisplayMetrics().density);
        Bitmap tmpBm = createPictureThumbnail(item.getThumPath(), nTmpMaxSize, nTmpMaxSize);
        if (tmpBm != null) {
            ImageMemoryCache.get().addBitmapToMemory(item.getThumPath(), tmpBm);
            return true;
        }
        // 文件损坏
        if (thum.exists()) {
            thum.delete();
        }
        item.mThumPath = "";
        return false;
    }

    /**
     * 生成圆角缩略图
     */
    public Bitmap createPictureThumbnail(String path, int targetWidth, int targetHeight) {
        File file = new File(path);
        if (!file.exists()) {
            return null;
        }
        //压缩图片
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inPreferredConfig = Bitmap.Config.RGB_565;
        // This first decode reads only the image size and returns no bitmap, so inSampleSize can
        // be chosen before the real decode.
        opts.inJustDecodeBounds = true;
        Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
        opts.inJustDecodeBounds = false;

        // The longer side is divided by the target using integer division; e.g. 4000x3000 with
        // target 960 gives 4, so the decoded bitmap is about 1000x750. BitmapFactory treats a
        // result below 1 as 1.
        if (opts.outWidth > opts.outHeight) {
            opts.inSampleSize = opts.outWidth / targetWidth;
        } else {
            opts.inSampleSize = opts.outHeight / targetHeight;
        }
        bitmap = BitmapFactory.decodeFile(path, opts);
        bitmap = BitmapUtils.getRoundedCornerBitmap(bitmap, 20.0f);
        return bitmap;
    }

    private final class GpCamMediaAdapterThread extends Thread {
        /**
         * volatile because stopThread sets it from another thread while the outer loop reads it
         * outside the lock.
         */
        private volatile boolean mbExit = false;
        private boolean mbRunning = false;

        public GpCamMediaAdapterThread() {
            super("GpCamMediaAdapterThread");
        }

        public void run() {
            mbRunning = true;
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            try {
                while (!mbExit) {
                    GPCamFileListItem item;
                    synchronized (mDeque) {
                        // Waits on the deque monitor until an item arrives or an exit is
                        // requested. Exiting while the deque is empty leaves item null, which
                        // doWithDequeItem rejects before the outer loop ends.
                        while (true) {
                            item = mDeque.pollFirst();
                            if ((item != null) || mbExit) {
                                break;
                            }
                            mDeque.wait();
                        }
                    }
                    // The redraw is posted rather than done here, because notifyDataSetChanged
                    // must run on the handler's thread.
                    if (doWithDequeItem(item)) {
                        mHandler.sendEmptyMessage(UPDATE_ITEM);
                    }
                    // An interrupt during wait ends the loop without logging.
                    mRunningCount--;
                }
            } catch (InterruptedException e) {

            }
            mbRunning = false;
        }

        /**
         * The flag is set under the deque lock so the worker cannot test it and then wait after
         * the notify has already happened.
         */
        public void stopThread() {
            synchronized (mDeque) {
                mbExit = true;
                mDeque.notifyAll();
            }
        }

        public boolean isRunning() {
            return mbRunning;
        }

    };

    static class ViewHolder {
        ImageView mThum;
        ImageView mIcon;
        TextView mName;
        TextView mDataTime;
        View mOptFrame;
        ImageView mIconCheck;
    }

    /**
     * Holds the adapter it redraws and ignores every code except UPDATE_ITEM.
     */
    public static class MediaAdapterHandler extends Handler {
        protected BaseAdapter mAdapterBase;

        MediaAdapterHandler(BaseAdapter adapterBase) {
            mAdapterBase = adapterBase;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case UPDATE_ITEM:
                mAdapterBase.notifyDataSetChanged();
                break;
            }
        }
    }

}
