package com.evsaria.picanim.activites;

import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.github.paolorotolo.appintro.AppIntro;
import com.github.paolorotolo.appintro.AppIntroFragment;
import com.github.paolorotolo.appintro.model.SliderPage;
import com.evsaria.picanim.R;

/**
 * Walkthrough of the editing tools, one slide per tool: motion, sequence, stabilizer, select, mask
 * and erase.
 */
public class NDES_PIMTutActivity extends AppIntro {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Slides appear in the order addSlide is called. Each slide pairs a title, a description
        // and an illustration, with title and description in the same bold font, on amber.
        int amber = ContextCompat.getColor(this, R.color.amber_50);
        SliderPage page2 = new SliderPage();
        page2.setTitle("Motion Tool");
        page2.setTitleTypefaceFontRes(R.font.quicksandbold);
        page2.setDescTypefaceFontRes(R.font.quicksandbold);
        page2.setDescription("Swipe on photo to generate motion in a broad area");
        page2.setImageDrawable(R.drawable.pim_1);
        page2.setBgColor(amber);
        addSlide(AppIntroFragment.newInstance(page2));

        SliderPage page3 = new SliderPage();
        page3.setTitle("Sequence Tool");
        page3.setTitleTypefaceFontRes(R.font.quicksandbold);
        page3.setDescTypefaceFontRes(R.font.quicksandbold);
        page3.setDescription("Swipe on screen to create chain of motion effects. Motion will be created in the order you put the effects");
        page3.setImageDrawable(R.drawable.pim_2);
        page3.setBgColor(amber);
        addSlide(AppIntroFragment.newInstance(page3));

        SliderPage page4 = new SliderPage();
        page4.setTitle("Stabilizer Tool");
        page4.setTitleTypefaceFontRes(R.font.quicksandbold);
        page4.setDescTypefaceFontRes(R.font.quicksandbold);
        page4.setDescription("Stabilize the part of image by carefully placing the dots");
        page4.setImageDrawable(R.drawable.pim_3);
        page4.setBgColor(amber);
        addSlide(AppIntroFragment.newInstance(page4));

        SliderPage page5 = new SliderPage();
        page5.setTitle("Select Tool");
        page5.setTitleTypefaceFontRes(R.font.quicksandbold);
        page5.setDescTypefaceFontRes(R.font.quicksandbold);
        page5.setDescription("Drag to select the created effects in the area of the photo. You can also delete them");
        page5.setImageDrawable(R.drawable.pim_4);
        page5.setBgColor(amber);
        addSlide(AppIntroFragment.newInstance(page5));

        SliderPage page6 = new SliderPage();
        page6.setTitle("Mask Tool");
        page6.setTitleTypefaceFontRes(R.font.quicksandbold);
        page6.setDescTypefaceFontRes(R.font.quicksandbold);
        page6.setDescription("Swipe on the screen to select the area which you dont want the effect to be applied");
        page6.setImageDrawable(R.drawable.pim_5);
        page6.setBgColor(amber);
        addSlide(AppIntroFragment.newInstance(page6));

        SliderPage page7 = new SliderPage();
        page7.setTitle("Erase Tool");
        page7.setTitleTypefaceFontRes(R.font.quicksandbold);
        page7.setDescTypefaceFontRes(R.font.quicksandbold);
        page7.setDescription("Use the eraser to erase the created filters");
        page7.setImageDrawable(R.drawable.pim_6);
        page7.setBgColor(amber);
        addSlide(AppIntroFragment.newInstance(page7));



        // Skip lets the user leave before the last slide, and the progress button moves through
        // slides to done.
        showSkipButton(true);
        setProgressButtonEnabled(true);
    }

    /**
     * Skipping and finishing both close the activity, so the user returns to whatever started it.
     */
    @Override
    public void onSkipPressed(final Fragment currentFragment) {
        super.onSkipPressed(currentFragment);
        finish();
    }

    @Override
    public void onDonePressed(final Fragment currentFragment) {
        super.onDonePressed(currentFragment);
        finish();
    }

    @Override
    public void onSlideChanged(final Fragment oldFragment, final Fragment newFragment) {
        super.onSlideChanged(oldFragment, newFragment);
    }
}
