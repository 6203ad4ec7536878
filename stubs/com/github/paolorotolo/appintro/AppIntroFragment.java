/* Stand-in for the AppIntro library (no AndroidX build with SliderPage is served): a small working version. */
package com.github.paolorotolo.appintro;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.github.paolorotolo.appintro.model.SliderPage;

/** Shows one SliderPage: title, image and description on the page's background colour. */
public class AppIntroFragment extends Fragment {

    public static AppIntroFragment newInstance(SliderPage page) {
        Bundle args = new Bundle();
        args.putString("title", page.getTitle());
        args.putString("description", page.getDescription());
        args.putInt("titleFont", page.getTitleTypefaceFontRes());
        args.putInt("descFont", page.getDescTypefaceFontRes());
        args.putInt("image", page.getImageDrawable());
        args.putInt("bgColor", page.getBgColor());
        AppIntroFragment fragment = new AppIntroFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The text colour is fixed here and only font, image and colour ids travel in the arguments,
     * while AppIntro takes title and description colours from the page.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        Context context = inflater.getContext();
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(32, 32, 32, 32);
        layout.setBackgroundColor(args.getInt("bgColor"));

        layout.addView(text(context, args.getString("title"), args.getInt("titleFont"), 24));
        ImageView image = new ImageView(context);
        image.setImageResource(args.getInt("image"));
        layout.addView(image);
        layout.addView(text(context, args.getString("description"), args.getInt("descFont"), 16));
        return layout;
    }

    private static TextView text(Context context, String text, int fontRes, float size) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(Color.rgb(33, 33, 33));
        view.setGravity(Gravity.CENTER);
        view.setTypeface(ResourcesCompat.getFont(context, fontRes));
        return view;
    }
}
