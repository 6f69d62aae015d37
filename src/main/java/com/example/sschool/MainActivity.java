/*
 * Steps through the guide images. Each tap on the image shows the next entry of pages, and the tap
 * after the last one finishes the activity.
 */
package com.example.sschool;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

/**
 * 用户指南：逐页显示引导图，点击显示下一页，最后一页后关闭
 */
public class MainActivity extends Activity {

	private static final int pages[] = { R.drawable.lead01, R.drawable.lead02, R.drawable.lead03 };
	private int page = 0;
	private ImageView imageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		imageView = (ImageView) findViewById(R.id.imageView1);
		imageView.setImageResource(pages[page]);
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// page counts taps. With three images, the third tap makes page 3, equal to
				// pages.length, so the screen closes instead of indexing past the end.
				page++;
				if (page < pages.length) {
					imageView.setImageResource(pages[page]);
				} else {
					finish();
				}
			}
		});
	}
}
