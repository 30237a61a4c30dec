/*
 * Shows a battery history chart built from a byte record passed in the launching intent under
 * "data", with its length under "datalen"; the activity finishes at once when either is missing or
 * the length is below 2. showBatteryChat decodes a start timestamp and half-hourly samples, thins
 * them to about 24 chart points and fills the start and end time labels. getResources and
 * attachBaseContext together keep the font scale at 1.0 on every API level. The activity joins the
 * ActivityManager queue in onCreate and leaves it in onDestroy.
 */
package com.britelix.ucam_twz.device.gpcam;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.britelix.ucam_twz.R;
import com.britelix.utils.ActivityManager;
import com.britelix.utils.MainUtils;
import com.britelix.view.DrawLineChart;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 *@Title: GpCamBatteryStatusActivity
 *@ProjectName: uCam_twz
 *@Description: gpcam记录仪电池状态
 */
public class GpCamBatteryStatusActivity extends Activity implements View.OnClickListener
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // A custom title must be requested before setContentView, and the title layout can only be
        // set after it.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.dialog_battery);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.app_title);

        //添加到ActivityMangager的Activity队列中
        ActivityManager.get().addActivity(this);

        //更改状态栏颜色
        MainUtils.setStatusBarColor(this, getResources().getColor(R.color.app_style_bg));

        findViewById(R.id.app_back).setOnClickListener(this);
        findViewById(R.id.app_menu).setVisibility(View.INVISIBLE);

        TextView title = (TextView)findViewById(R.id.app_title);
        title.setText(R.string.settings_ssly_battery_title);

        Intent intent = getIntent();
        if(intent != null)
        {
            byte[] bmsDatas = intent.getByteArrayExtra("data");
            int length = intent.getIntExtra("datalen", 0);

            if((bmsDatas != null) && (length >= 2))
            {
                showBatteryChat(bmsDatas, length);
            }
            else
            {
                finish();
                return;
            }
        }
        else
        {
            finish();
            return;
        }
    }

    @Override
    public Resources getResources()
    {
        Resources res = super.getResources();
        Configuration config = res.getConfiguration();
        // Up to API 25 the configuration is changed in place on each call. Later levels are
        // handled once in attachBaseContext instead.
        if(Build.VERSION.SDK_INT <= 25 && config.fontScale > 1.0f)
        {
            config.fontScale = 1.0f;
            res.updateConfiguration(config, res.getDisplayMetrics());
        }

        return res;
    }

    @Override
    protected void attachBaseContext(Context newBase)
    {
        if(Build.VERSION.SDK_INT > /*25*/Build.VERSION_CODES.N_MR1)
        {
            Configuration configuration = newBase.getResources().getConfiguration();
            configuration.fontScale = 1.0f;
            // The activity runs on a context whose configuration has fontScale 1.0, so system font
            // enlargement does not change the layout.
            Context newContext = newBase.createConfigurationContext(configuration);
            super.attachBaseContext(newContext);
        }
        else
        {
            super.attachBaseContext(newBase);
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        //从ActivityManager的Activity队列中移除
        ActivityManager.get().finishActivity(this);
    }

    @Override
    public void onClick(View v)
    {
        if(v.getId() == R.id.app_back)
        {
            onBackPressed();
        }
    }

    /**
     * Takes the same pattern that showBatteryChat builds. An unparsable string gives 0, so the end
     * time then falls shortly after the epoch.
     */
    public long Date2ms(String dateTime)
    {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

        try
        {
            Date date = sdf.parse(dateTime);
            return date.getTime();
        }
        catch(Exception e)
        {
            return 0L;
        }
    }

    public String ms2Date(long time)
    {
        Date date = new Date(time);
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
        return format.format(date);
    }

    public void showBatteryChat(byte[] bmsDatas, int datalen)
    {
        // A first byte of -1 leaves the chart and both time labels at their layout defaults.
        if(bmsDatas[0] == -1)   //无有效数据
        {
            return;
        }

        String sStart = "----";
        String sEnd = "----";

        // Bytes 0 to 5 hold year since 2000, month, day, hour, minute and second; for example
        // 24,3,5,9,7,0 gives "2024/3/5 9:7:0". Bytes 6 and 7 are not read.
        String sDate = (bmsDatas[0]+2000)+"/"+(int)bmsDatas[1]+"/"+(int)bmsDatas[2]+" "+(int)bmsDatas[3]+":"+(int)bmsDatas[4]+":"+(int)bmsDatas[5];

        ArrayList<Float> source_data_list = new ArrayList<Float>();
        ArrayList<Float> source_data_name = new ArrayList<Float>();
        float dataValue = 0f;

        // Samples start at byte 8, one per half hour.
        for(int i=8; i<datalen; i++)
        {
            if(bmsDatas[i]==-1)
            {
                //数值为-1时不记录该值
            }
            else
            {
                // Decodes the byte as unsigned, giving a range of 10.0 to 35.5; for example 0x20
                // (32) becomes 13.2. The x value counts hours from the first sample, so byte 10
                // sits at 1.0.
                dataValue = (bmsDatas[i]&0xFF)/10.0f + 10.0f;
                source_data_list.add(dataValue);
                source_data_name.add((i-8)*0.5f);
            }
        }

        if(source_data_list.size()>1)   //至少2次电池数据
        {
            int minutes = 30;

            long sTime_long = Date2ms(sDate);
            // The end is the count of kept samples times 30 minutes after the start; for example 4
            // samples starting at 9:00 end at 11:00.
            long eTime_long = sTime_long + source_data_list.size()*minutes*60*1000;

            sEnd = ms2Date(eTime_long);
            sStart = sDate;
        }

        int max_num = 24;   //最多取24个点显示
        ArrayList<Float> new_data_list = new ArrayList<Float>();
        ArrayList<Float> new_data_name = new ArrayList<Float>();

        // Lists of fewer than 24 samples are drawn unchanged.
        if(source_data_list.size() < max_num)   //小于24个点全部绘制
        {
            new_data_list.addAll(source_data_list);
            new_data_name.addAll(source_data_name);
        }
        else
        {
            if(source_data_list.size()>1)   //大于等于24个点抽取数据点绘制
            {
                //计算不重复的数值数量
                ArrayList<Float> temp_list = new ArrayList<>();

                // Counts distinct values with Float.equals, so samples only count as repeats when
                // their decoded floats are exactly equal.
                for (int i=0; i<source_data_list.size(); i++)
                {
                    float value = source_data_list.get(i);
                    if(!temp_list.contains(value))
                    {
                        temp_list.add(value);
                    }
                }

                //计算还需要选出多少个重复的数值
                int rest_num = max_num - temp_list.size();

                for(int i=0; i<source_data_list.size(); i++)
                {
                    // The first occurrence of each value is always kept. Later repeats are kept in
                    // order until the budget runs out, so x positions stay in ascending order.
                    if(!new_data_list.contains(source_data_list.get(i)))
                    {
                        new_data_list.add(source_data_list.get(i));
                        new_data_name.add(source_data_name.get(i));
                    }
                    else
                    {
                        if(rest_num > 0)
                        {
                            new_data_list.add(source_data_list.get(i));
                            new_data_name.add(source_data_name.get(i));

                            rest_num--;
                        }
                    }
                }
            }
        }

        DrawLineChart battery_line_chart = (DrawLineChart) findViewById(R.id.line_graphic);
        // Values and names are handed over as parallel arrays of the same length, one x position
        // per value.
        battery_line_chart.setValue(new_data_list.toArray(new Float[new_data_list.size()]));
        battery_line_chart.setValueName(new_data_name.toArray(new Float[new_data_name.size()]));

        //刷新开始时间
        TextView battery_start_time = (TextView) findViewById(R.id.start_time);
        battery_start_time.setText(sStart);

        //刷新结束时间
        TextView battery_end_time = (TextView) findViewById(R.id.end_time);
        battery_end_time.setText(sEnd);
    }
}
