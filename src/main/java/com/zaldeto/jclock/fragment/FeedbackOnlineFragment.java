/*
 * Lets the user write a feedback text, pick a category and attach up to three square-cropped
 * gallery images, then posts everything as one multipart request. Tapping an image slot first
 * checks the external storage write permission, then opens the gallery picker. The picked image is
 * passed to a crop activity that writes into a fixed temp file per slot. The crop result sets that
 * slot's file field, shows a thumbnail and reveals the next slot. The submit button sends the
 * text, the selected type and every set file field. A success reply resets the form and deletes
 * the files.
 */
package com.zaldeto.jclock.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldeto.jclock.JCApplication;
import com.zaldeto.jclock.R;
import com.zaldeto.jclock.config.UrlConfig;
import com.zaldeto.jclock.util.BitmapUtils;
import com.zaldeto.jclock.util.HttpUtils;
import com.zaldeto.jclock.util.InfoCheckUtil;
import com.zaldeto.jclock.widget.LoadingDialog;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.builder.PostMuitiFormBuilder;
import com.zhy.http.okhttp.callback.Callback;

import java.io.File;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackOnlineFragment extends Fragment {
	/**
	 * Set in onAttach, which runs before onCreateView needs it for the application object; also
	 * used for toasts, permission requests and dialogs.
	 */
	private Activity activity;
	private JCApplication jcApplication;
	private RadioGroup type_group;
	private RadioButton type_radio_control;
	private RadioButton type_radio_power;
	private RadioButton type_radio_privilege;
	private RadioButton type_radio_other;
	private EditText feedback_edittext;
	private ImageView feedback_add_one;
	private ImageView feedback_add_two;
	private ImageView feedback_add_three;
	private TextView feedback_prompt;
	private Button feedback_submit;
	
	/**
	 * Sent as the "type" form parameter; stays "control" until the radio group reports a change.
	 */
	private String type="control";
	/**
	 * Holds the tapped image slot while the permission dialog is open, so
	 * onRequestPermissionsResult can still dispatch on its id; onCreateView's local variable of
	 * the same name does not set it.
	 */
	private View view;
	/**
	 * Request code checked in onRequestPermissionsResult to recognise this permission request.
	 */
	private int PERMISSION_WRITE_EXTERNAL_STORAGE=0x00;
	/* 反馈图片文件 */ 
    private File tempFileOne;
    /**
     * Each stays null until its slot's crop returns OK; putFeedback attaches only the non-null
     * ones, and a successful submit nulls them again.
     */
    private File tempFileTwo;
    private File tempFileThree;
   /* 请求识别码 */ 
    private static final int PHOTO_ALBUM_ONE = 1; 
    private static final int PHOTO_ALBUM_TWO = 2; 
    private static final int PHOTO_ALBUM_THREE = 3;
   
    private static final int CUT_IMAGE_ONE = 4; 
    private static final int CUT_IMAGE_TWO = 5; 
    private static final int CUT_IMAGE_THREE = 6;
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity=activity;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view=inflater.inflate(R.layout.fragment_feedback_online, container, false);
		jcApplication=(JCApplication) activity.getApplication();
		findView(view);
		return view;
	}

	/**
	 * Caches the form widgets and attaches the three listeners, so it must run before any tap or
	 * submit can happen.
	 */
	private void findView(View view) {
		type_group=(RadioGroup) view.findViewById(R.id.type_group);
		type_radio_control=(RadioButton) view.findViewById(R.id.type_radio_control);
		type_radio_power=(RadioButton) view.findViewById(R.id.type_radio_power);
		type_radio_privilege=(RadioButton) view.findViewById(R.id.type_radio_privilege);
		type_radio_other=(RadioButton) view.findViewById(R.id.type_radio_other);
		type_group.setOnCheckedChangeListener(checkedChangeListener);
		
		feedback_edittext=(EditText) view.findViewById(R.id.feedback_edittext);
		feedback_add_one=(ImageView) view.findViewById(R.id.feedback_add_one);
		feedback_add_two=(ImageView) view.findViewById(R.id.feedback_add_two);
		feedback_add_three=(ImageView) view.findViewById(R.id.feedback_add_three);
		feedback_prompt=(TextView) view.findViewById(R.id.feedback_prompt);
		feedback_add_one.setOnClickListener(imgClickListener);
		feedback_add_two.setOnClickListener(imgClickListener);
		feedback_add_three.setOnClickListener(imgClickListener);
		
		feedback_submit=(Button) view.findViewById(R.id.feedback_submit);
		feedback_submit.setOnClickListener(onClickListener);
	}
	@Override
	public void onRequestPermissionsResult(int requestCode,@NonNull String[] permissions, @NonNull int[] grantResults) {
		// Grant resumes the pick for the slot stored in the view field; denial only shows a toast,
		// so the user must tap the slot again.
		if (requestCode==PERMISSION_WRITE_EXTERNAL_STORAGE) {
			if (grantResults.length>0&&grantResults[0]==PackageManager.PERMISSION_GRANTED) {	
				getImage(view);
			}else{
				Toast.makeText(activity, "需要权限才能保存文件!", Toast.LENGTH_LONG).show();
			}
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
	//图片点击事件
	private View.OnClickListener imgClickListener=new View.OnClickListener() {
		public void onClick(View v) {
			// With permission already granted the pick starts at once; otherwise the tapped view
			// is remembered and the pick waits for the permission result.
			if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED){
				view=v;
				ActivityCompat.requestPermissions(activity,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},PERMISSION_WRITE_EXTERNAL_STORAGE);  
			}else{
				getImage(v);
			}                   
		}
	};
    private void getImage(View v) {
    	Uri imageUri = Uri.fromFile(new File("")); 
    	Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, imageUri); 
    	activity.sendBroadcast(scanIntent);
    
	    Intent intents = new Intent(Intent.ACTION_PICK);
	    
	    intents.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*"); 
	   
	    // The request code encodes which slot asked, e.g. tapping slot two starts the picker with
	    // code 2; any other view id starts nothing.
	    switch (v.getId()) {
		case R.id.feedback_add_one:
			startActivityForResult(intents, PHOTO_ALBUM_ONE);
	  	    break;
	  	case R.id.feedback_add_two:
	  		startActivityForResult(intents, PHOTO_ALBUM_TWO);
	    	break;
	    case R.id.feedback_add_three:
	    	startActivityForResult(intents, PHOTO_ALBUM_THREE); 
	    	break;
		default:
			break;
		}
    }
    @Override  
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than OK, such as a cancelled picker or crop, are ignored and leave the
        // slot unchanged.
        if (resultCode == Activity.RESULT_OK) { 
        	if (requestCode == PHOTO_ALBUM_ONE) { 
        		// The file field is set only once the crop has returned, so a crop that is cancelled
        		// or cannot start attaches nothing on submit.
        		screenshotImage(data.getData(), getTempFileOne(), CUT_IMAGE_ONE); 
        	} else if(requestCode == PHOTO_ALBUM_TWO){
        		screenshotImage(data.getData(), getTempFileTwo(), CUT_IMAGE_TWO); 
        	}else if(requestCode == PHOTO_ALBUM_THREE){
        		screenshotImage(data.getData(), getTempFileThree(), CUT_IMAGE_THREE); 
        	}else if (requestCode == CUT_IMAGE_ONE) { 
                // The crop wrote its output to the path getTempFileOne returns, so calling it
                // again yields the same file, which is then shown as a 160 by 160 thumbnail.
                tempFileOne = getTempFileOne();
                String fileName = tempFileOne.getPath();// 获取SD卡中的临时文件路径  
                Bitmap bmp=BitmapUtils.getImageThumbnail(fileName,160, 160);
                Drawable drawable = new BitmapDrawable(getResources(), bmp); 
                feedback_add_one.setImageDrawable(drawable);
                feedback_prompt.setVisibility(View.INVISIBLE);
                // Slots are revealed in order: a cropped first image shows slot two, and a cropped
                // second image shows slot three.
                feedback_add_two.setVisibility(View.VISIBLE);
            }else if(requestCode == CUT_IMAGE_TWO){//二
                tempFileTwo = getTempFileTwo();
                String fileName = tempFileTwo.getPath();// 获取SD卡中的临时文件路径  
                Bitmap bmp=BitmapUtils.getImageThumbnail(fileName,160, 160);
                Drawable drawable = new BitmapDrawable(getResources(), bmp); 
                feedback_add_two.setImageDrawable(drawable);
                feedback_add_three.setVisibility(View.VISIBLE);
            }else if(requestCode == CUT_IMAGE_THREE){//三
                tempFileThree = getTempFileThree();
                String fileName = tempFileThree.getPath();// 获取SD卡中的临时文件路径  
                Bitmap bmp=BitmapUtils.getImageThumbnail(fileName,160, 160);
                Drawable drawable = new BitmapDrawable(getResources(), bmp); 
                feedback_add_three.setImageDrawable(drawable);
            }
        }  
        super.onActivityResult(requestCode, resultCode, data); 
    }
    
    private void screenshotImage(Uri uri,File tempFile, int requestCode) { 
        try { 
            // The crop result is written to this temp file rather than returned in the intent, and
            // the crop request code brings control back to onActivityResult.
            Uri outPutUri = Uri.fromFile(tempFile);  
            Intent intent = new Intent("com.android.camera.action.CROP");
            intent.setDataAndType(uri, "image/*");
            intent.putExtra("crop", "true");        // 设置是否可裁剪
            // A 1:1 aspect with a 300 by 300 output gives a square image, which the thumbnail step
            // then scales to 160 by 160.
            intent.putExtra("aspectX", 1);         // 宽高比
            intent.putExtra("aspectY", 1);  
            intent.putExtra("outputX", 300); 
            intent.putExtra("outputY", 300); 
            intent.putExtra("return-data", false);      // 不通过Intent返回图片数据
            intent.putExtra(MediaStore.EXTRA_OUTPUT, outPutUri);        // 裁剪结果写入临时文件
            intent.putExtra("scale", true);        // 是否保存比例
            intent.putExtra("scaleUpIfNeeded", true);  
            intent.putExtra("noFaceDetection", true);
            startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {  

        }  
    }       
    //裁剪结果的临时文件
    private File getTempFileOne() { 
        // The path is fixed per slot, so picking again for the same slot overwrites the previous
        // file; the directory is created on first use.
        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/teach/"); 
        if (!file.exists()){
        	file.mkdirs(); 
        }
        return new File(file.getAbsolutePath() + "/temp1.jpg"); 
    } 
    private File getTempFileTwo() {
        // Same directory as slot one, differing only in the file name.
        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/teach/"); 
        if (!file.exists()){
        	file.mkdirs(); 
        }
        return new File(file.getAbsolutePath() + "/temp2.jpg"); 
    } 
    private File getTempFileThree() {
        // Same directory as slot one, differing only in the file name.
        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/teach/"); 
        if (!file.exists()){
        	file.mkdirs(); 
        }
        return new File(file.getAbsolutePath() + "/temp3.jpg"); 
    } 
	//反馈按钮的事件
	private View.OnClickListener onClickListener=new View.OnClickListener() {
		public void onClick(View v) {
			// Only the text is required; the type and the images are optional.
			String desc=feedback_edittext.getText().toString();
			if (InfoCheckUtil.isNotNull(desc)) {
				putFeedback(desc);
			}else {
				Toast.makeText(activity, "请输入您的反馈意见!", Toast.LENGTH_SHORT).show();
			}			
		}
	};
	private RadioGroup.OnCheckedChangeListener checkedChangeListener=new RadioGroup.OnCheckedChangeListener() {
		//监听事件
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// Ids are compared against the cached buttons; an id matching none of them leaves the
			// type unchanged.
			if (checkedId==type_radio_control.getId()) {
				type="control";
			}else if (checkedId==type_radio_power.getId()) {
				type="power";
			}else if (checkedId==type_radio_privilege.getId()) {
				type="privilege";
			}else if (checkedId==type_radio_other.getId()) {
				type="other";
			}	
		}
	};
	//提交反馈
	private void putFeedback(final String desc) {
		// Without a network no request is built and the form keeps its text and images.
		if (HttpUtils.isNetworkAvailable(activity)) {
			PostMuitiFormBuilder postFormBuilder = OkHttpUtils.postMuitiFrom();
			// All images share the form field name "upload", so the server receives between zero
			// and three parts under one name.
			if (tempFileOne!=null) {
				postFormBuilder.addFile("upload", tempFileOne.getName(), tempFileOne);
			}
			if (tempFileTwo!=null) {
				postFormBuilder.addFile("upload", tempFileTwo.getName(), tempFileTwo);
			}
			if (tempFileThree!=null) {
				postFormBuilder.addFile("upload", tempFileThree.getName(), tempFileThree);
			}
			
			// The stored application token is sent as a bearer token together with the type and
			// the description.
			postFormBuilder.url(UrlConfig.sendFeedback)
				.addHeader("Authorization", "Bearer "+jcApplication.getToken())
				.addParams("type", type)
				.addParams("desc", desc)
				.build()
				.execute(new Callback() {
					// Created in onBefore and dismissed in onAfter, so it relies on onBefore
					// running before onAfter for the same request.
					private LoadingDialog dialog;
	
					@Override
					public void onBefore(Request request, int id) {
						super.onBefore(request, id);
						dialog=new LoadingDialog(activity, "正在提交");
						dialog.show();
					}
					@Override
					public void onAfter(int id) {
						super.onAfter(id);
						dialog.dismiss();
					}
					@Override
					public Object parseNetworkResponse(Response response, int id) throws Exception {
						// The raw body string becomes the response object handed to onResponse.
						return response.body().string();
					}
					@Override
					public void onError(Call call, Exception e, int id) {
						// A failed connection only shows a toast, and the form keeps its content
						// for another try.
						Log.e("jcloke", "Exception: " + e.getMessage());
						Toast.makeText(activity, "连接失败!", Toast.LENGTH_SHORT).show();
					}
					@Override
					public void onResponse(Object response, int id) {
						Log.e("jclock", "response.toString:"+response.toString());
						if (response.toString()!=null) {
							try {
								JSONObject jsonObject = new JSONObject(response.toString());
								// The reply is read as JSON: a true "error" shows the server's
								// "message", and false is treated as success.
								boolean error=jsonObject.getBoolean("error");
								if (error) {
									String message=jsonObject.getString("message");
									Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
								}else{
									// On success the form goes back to its first state: text
									// cleared, slots two and three hidden, and every slot showing
									// the add picture.
									Toast.makeText(activity, "提交成功,我们会尽快处理!", Toast.LENGTH_SHORT).show();
									feedback_edittext.setText("");
									feedback_add_three.setVisibility(View.GONE);
									feedback_add_two.setVisibility(View.GONE);
									feedback_prompt.setVisibility(View.VISIBLE);
									feedback_add_one.setImageDrawable(activity.getResources().getDrawable(R.drawable.feedback_online_add));
									feedback_add_two.setImageDrawable(activity.getResources().getDrawable(R.drawable.feedback_online_add));
									feedback_add_three.setImageDrawable(activity.getResources().getDrawable(R.drawable.feedback_online_add));
									if (tempFileOne!=null) {
										// The files are deleted and their fields cleared so that
										// the next submit does not attach them again.
										tempFileOne.delete();
										tempFileOne=null;
									}
									if (tempFileTwo!=null) {
										tempFileTwo.delete();
										tempFileTwo=null;
									}
									if (tempFileThree!=null) {
										tempFileThree.delete();
										tempFileThree=null;
									}
								}
							} catch (JSONException e) {
								// A reply that is not valid JSON, or that lacks the "error" or
								// "message" keys, is only logged, with no toast and no reset.
								e.printStackTrace();
							}						}
					}
				});
		}else{
			Toast.makeText(activity, "网络不可用,请检测您的网络!", Toast.LENGTH_SHORT).show();
		}
	}

}
