/*
 * Shows a tutorial through the AppIntro library, with one slide per editing tool: motion,
 * sequence, stabilizer, select, mask and erase. onCreate builds each SliderPage, wraps it in an
 * AppIntroFragment and adds it. The skip and done handlers both close the activity after the
 * library's own handling, while slide changes are only passed on to the superclass.
 */
package com.evsaria.picanim.activites;

import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.github.paolorotolo.appintro.AppIntro;
import com.github.paolorotolo.appintro.AppIntroFragment;
import com.github.paolorotolo.appintro.model.SliderPage;
import com.evsaria.picanim.R;

public class NDES_PIMTutActivity extends AppIntro {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs first so the base intro activity is set up before any slide is added.
        super.onCreate(savedInstanceState);

        // Slides appear in the order addSlide is called. Each slide pairs a title, a description
        // and an illustration, with title and description in the same bold font, on amber.
        int amber = ContextCompat.getColor(this, R.color.amber_50);
        SliderPage motionPage = new SliderPage();
        motionPage.setTitle("Motion Tool");
        motionPage.setTitleTypefaceFontRes(R.font.quicksandbold);
        motionPage.setDescTypefaceFontRes(R.font.quicksandbold);
        motionPage.setDescription("Swipe on photo to generate motion in a broad area");
        // Images pim_1 to pim_6 map to the six slides in the order they are added.
        motionPage.setImageDrawable(R.drawable.pim_1);
        motionPage.setBgColor(amber);
        addSlide(AppIntroFragment.newInstance(motionPage));

        SliderPage sequencePage = new SliderPage();
        sequencePage.setTitle("Sequence Tool");
        sequencePage.setTitleTypefaceFontRes(R.font.quicksandbold);
        sequencePage.setDescTypefaceFontRes(R.font.quicksandbold);
        sequencePage.setDescription("Swipe on screen to create chain of motion effects. Motion will be created in the order you put the effects");
        sequencePage.setImageDrawable(R.drawable.pim_2);
        sequencePage.setBgColor(amber);
        addSlide(AppIntroFragment.newInstance(sequencePage));

        SliderPage stabilizerPage = new SliderPage();
        stabilizerPage.setTitle("Stabilizer Tool");
        stabilizerPage.setTitleTypefaceFontRes(R.font.quicksandbold);
        stabilizerPage.setDescTypefaceFontRes(R.font.quicksandbold);
        stabilizerPage.setDescription("Stabilize the part of image by carefully placing the dots");
        stabilizerPage.setImageDrawable(R.drawable.pim_3);
        stabilizerPage.setBgColor(amber);
        addSlide(AppIntroFragment.newInstance(stabilizerPage));

        SliderPage selectPage = new SliderPage();
        selectPage.setTitle("Select Tool");
        selectPage.setTitleTypefaceFontRes(R.font.quicksandbold);
        selectPage.setDescTypefaceFontRes(R.font.quicksandbold);
        selectPage.setDescription("Drag to select the created effects in the area of the photo. You can also delete them");
        selectPage.setImageDrawable(R.drawable.pim_4);
        selectPage.setBgColor(amber);
        addSlide(AppIntroFragment.newInstance(selectPage));

        SliderPage maskPage = new SliderPage();
        maskPage.setTitle("Mask Tool");
        maskPage.setTitleTypefaceFontRes(R.font.quicksandbold);
        maskPage.setDescTypefaceFontRes(R.font.quicksandbold);
        maskPage.setDescription("Swipe on the screen to select the area which you dont want the effect to be applied");
        maskPage.setImageDrawable(R.drawable.pim_5);
        maskPage.setBgColor(amber);
        addSlide(AppIntroFragment.newInstance(maskPage));

        SliderPage erasePage = new SliderPage();
        erasePage.setTitle("Erase Tool");
        erasePage.setTitleTypefaceFontRes(R.font.quicksandbold);
        erasePage.setDescTypefaceFontRes(R.font.quicksandbold);
        erasePage.setDescription("Use the eraser to erase the created filters");
        erasePage.setImageDrawable(R.drawable.pim_6);
        erasePage.setBgColor(amber);
        addSlide(AppIntroFragment.newInstance(erasePage));



        // Shows the skip control, which routes to onSkipPressed below.
        showSkipButton(true);
        // Keeps the next and done button enabled, so the last slide can reach onDonePressed.
        setProgressButtonEnabled(true);
    }

    @Override
    public void onSkipPressed(final Fragment currentFragment) {
        super.onSkipPressed(currentFragment);
        // Closes the tutorial after the library's own skip handling, returning to the previous
        // screen in the back stack.
        finish();
    }

    @Override
    public void onDonePressed(final Fragment currentFragment) {
        super.onDonePressed(currentFragment);
        // Same closing behaviour as skip, reached from the done button on the last slide.
        finish();
    }

    @Override
    public void onSlideChanged(final Fragment oldFragment, final Fragment newFragment) {
        // Only delegates, so slide changes behave exactly as in the base library class.
        super.onSlideChanged(oldFragment, newFragment);
    }
}
