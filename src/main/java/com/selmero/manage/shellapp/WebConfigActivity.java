/*
 * Edits the "web_config" preferences that MainActivity reads: a text field holds the page URL and
 * a switch holds debug mode. The confirm button collects both into a map and writes them as
 * strings through a single editor, and MainActivity picks up the change on its next resume.
 * onCreate sets the switch from the stored flag, and each onResume fills the field with the stored
 * URL if one exists.
 */
package com.selmero.manage.shellapp;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class WebConfigActivity extends AppCompatActivity {

    private EditText mUrlEditText;
    private Button confirmButton;
    private SharedPreferences sharedPreferences;
    private Switch openDebugSwitch;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_web_config);
        mUrlEditText = findViewById(R.id.url_config_edit);
        confirmButton = findViewById(R.id.config_confirm_btn);
        openDebugSwitch = findViewById(R.id.open_debug_switch);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HashMap<String, String> params = new HashMap<>();
                String newUrl = mUrlEditText.getText().toString();
                // An empty field adds no "url" entry, so the previously stored URL is kept rather
                // than erased; the user is asked to enter a value, yet the debug flag below is
                // still saved.
                if(!TextUtils.isEmpty(newUrl)){
                    params.put("url", newUrl);
                    Log.i("MainActivity","this is config url: " + newUrl);
                    Toast.makeText(WebConfigActivity.this, "数据配置完成", Toast.LENGTH_SHORT).show();
                }else{
                    Toast.makeText(WebConfigActivity.this, "请先输入相关配置之后，再进行提交", Toast.LENGTH_SHORT).show();
                }

                // The flag is always written as "true" or "false", which matches the
                // Boolean.valueOf parsing in MainActivity and setSwitchState.
                if(openDebugSwitch.isChecked()){
                    params.put("debug_opened", "true");
                }else{

                    params.put("debug_opened", "false");
                }

                writeConfigInfoToSp(params);
            }
        });

        // Must be assigned before setSwitchState and onResume, since both read from it; onCreate
        // always runs before onResume, so this order holds.
        sharedPreferences = WebConfigActivity.this.getApplication().
                getSharedPreferences("web_config",
                        Activity.MODE_PRIVATE);
        setSwitchState();
    }

    /**
     * 根据sp中的配置设置switch的状态。
     */
    private void setSwitchState(){
        // A missing key defaults to "false", so the switch starts off on first launch.
        boolean isOpenDebug = Boolean.valueOf(sharedPreferences.getString("debug_opened", "false"));
        openDebugSwitch.setChecked(isOpenDebug);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 获取sharedpreferences中的数据，如果有，则显示url在edit中。
        String url = sharedPreferences.getString("url", "");
        // An empty stored value or a missing key leaves the field's current text unchanged.
        if(!TextUtils.isEmpty(url)){
            mUrlEditText.setText(url);
        }
    }

    /**
     * 将配置写到sp中。
     * @param params
     */
    private void writeConfigInfoToSp(HashMap<String, String> params){
        // All entries go into one editor and a single apply, so a later reader sees both keys
        // updated together.
        Iterator<Map.Entry<String, String>> it = params.entrySet().iterator();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        while(it.hasNext()){
            Map.Entry<String, String> entry = it.next();
            editor.putString(entry.getKey(), entry.getValue());
        }
        editor.apply();
    }
}
