/*
 * Drives a row of tool buttons and a mask brush through one shared controller obtained from
 * getInstance. Each click in onClick sets an integer mode, highlights the chosen button, sets up
 * the shared brush seek bar for that tool and reports the change to a ToolsListener. Touch
 * handlers pass brush strokes to the inner MaskController. It keeps the mask in its own bitmap and
 * returns a bitmap of the pixels each stroke changed. drawOverlay then paints that mask, the
 * selection rectangle and the brush outline onto a frame. The speed seek bar turns its progress
 * into a duration and previews it as a drawn label.
 */
package com.evsaria.picanim.controllers;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.core.content.res.ResourcesCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.evsaria.picanim.R;
import com.evsaria.picanim.beans.NDES_BitmapTriangulation;
import com.evsaria.picanim.beans.NDES_Point;

import java.text.NumberFormat;

public class NDES_ToolsController implements View.OnClickListener
	{
		/**
		 * Starting sequence width, in the same units as the seek bar range
		 * minStrokeSize..maxStrokeSize.
		 */
		private static final int defaultSequenceWidth = 64;
		/**
		 * Upper bound of the sequence width: 240, so the seek bar spans 240 - 24 = 216 steps.
		 */
		public static final int maxStrokeSize = 60 * 4;
		public static final int minStrokeSize = 24;
		private static NDES_ToolsController instance;
		/**
		 * Base outline width for the rectangle and brush circle; drawOverlay divides it by the
		 * zoom scale but never goes below half of it.
		 */
		private static float strokeWidth = 4f;

		public Activity activity;
		public FloatingActionButton floatingActionButton;
		public ToolsListener toolsListener;
		public ImageView previewImage;
		public int brushSize = 20;
		public int sequenceWidth = defaultSequenceWidth;
		public int duration = 10000;
		/**
		 * Current tool: 0 none, 1 movement, 2 stabilize, 3 mask, 4 select, 5 sequence, 6 erase, 7
		 * zoom; several branches below switch on these values.
		 */
		public int mode = 0;

		/**
		 * Overlay alpha given to the mask paint at the end of initViews; getMaskAlpha falls back
		 * to the same 150 when no instance exists.
		 */
		private int maskAlpha = 150;
		private boolean toolsEnabled = true;
		/**
		 * Resource id of the highlighted button, or -1 before any tool has been chosen.
		 */
		private int selectedButtonId = -1;
		/**
		 * Last brush position, stored by keepInsideMask and eraseMask so drawOverlay can outline
		 * the brush there.
		 */
		private float touchX, touchY;
		private boolean erasing = false;
		private Paint circlePaint,
				fillPaint,
				rectPaint;
		private boolean circleVisible = false;
		private boolean rectVisible = false;
		private MaskController maskController;
		private RelativeLayout brushSizeLayout,
				speedLayout;
		private boolean subToolbarShown = false;

		private SeekBar brushSeekBar,
				speedSeekBar;

		private ImageButton
				stabilizeButton,
				maskButton,
				eraseButton,
				movementButton,
				selectToolButton,
				zoomButton,
				sequenceButton;
		/**
		 * Corners of the last drag passed to selectArea, in either order; drawOverlay draws the
		 * dashed rectangle between them.
		 */
		private NDES_Point pointA, pointB;

		private NDES_ToolsController()
			{

			}

		/**
		 * Each call rebinds the activity and reruns initViews, which builds a new MaskController,
		 * so a mask drawn earlier is dropped until setMaskBitmap supplies it again.
		 */
		public static NDES_ToolsController getInstance( Activity activity )
			{
				if( instance == null )
					{
						instance = new NDES_ToolsController();
					}

				instance.activity = activity;
				instance.initViews();

				// The bound activity's buttons start in their plain style, so the current tool's
				// highlight is applied again; with mode 0 there is nothing to restore.
				if( instance.mode!=0)
					{
						instance.selectButton(instance.selectedButtonId);
					}

				return instance;
			}

		/**
		 * Called before onClick updates mode, so mode still describes the previous tool here; a
		 * nonzero value means selectedButtonId names a highlighted button whose plain style must
		 * be restored first.
		 */
		private void selectButton( int resId )
			{
				ImageButton button = activity.findViewById( resId);

					if( mode != 0 )
						{
							ImageButton lastButton = activity.findViewById(selectedButtonId);

							lastButton.setBackground( ResourcesCompat.getDrawable(activity.getResources(), R.drawable.rounderbutton_border, null));
							lastButton.setColorFilter( ResourcesCompat.getColor(activity.getResources(), R.color.colorIconButtons, null));
						}
					button.setBackground( ResourcesCompat.getDrawable(activity.getResources(), R.drawable.rounderbutton_border_selected, null));
					button.setColorFilter( ResourcesCompat.getColor(activity.getResources(), R.color.colorIconButtonsSelected, null));
					selectedButtonId = resId;
			}

		/**
		 * Every click first hides the brush slider, speed panel and delete button and clears
		 * erasing; the chosen branch then shows only what its tool needs. The listener is called
		 * without a null check, so setToolsListener must run before any button can be clicked.
		 */
		public void onClick( View v )
			{
				brushSizeLayout.setVisibility(View.INVISIBLE);
				speedLayout.setVisibility(View.INVISIBLE);
				floatingActionButton.setVisibility(View.INVISIBLE);

				erasing = false;

				int id = v.getId();
				// The delete button hides the sub toolbar and notifies the listener but leaves
				// mode and the highlighted tool unchanged.
				if( id == R.id.btDelete )
					{
						hideSubToolbar();
						toolsListener.onDeleteSelected();
					}
				else if( id == R.id.btMovimento )
					{
						deselectAll();
						selectButton(v.getId() );
						hideSubToolbar();

						mode = 1;
						toolsListener.onMovementSelected();
					}
				else if( id == R.id.btMovSequence )
					{
						deselectAll();
						selectButton(v.getId() );
						hideSubToolbar();

						mode = 5;
						brushSizeLayout.setVisibility(View.VISIBLE);
						// The slider maps 0..216 onto widths 24..240; the default width 64 gives
						// progress 40.
						brushSeekBar.setMax(maxStrokeSize - minStrokeSize);
						brushSeekBar.setProgress(sequenceWidth - minStrokeSize);
						toolsListener.onSequenceSelected();
						toolsListener.onSequenceWidthChanged(sequenceWidth, createSequenceIcon());
					}
				else if( id == R.id.btEstabilizar )
					{
						deselectAll();
						selectButton(v.getId() );
						hideSubToolbar();

						mode = 2;
						toolsListener.onStabilizeSelected();
					}
				else if( id == R.id.btSelect )
					{
						deselectAll();
						selectButton(v.getId() );
						hideSubToolbar();

						mode = 4;
						toolsListener.onSelectSelected();
					}
				else if( id == R.id.btZoom )
					{
						selectButton(v.getId() );
						hideSubToolbar();

						mode = 7;
						toolsListener.onZoomSelected();
					}
				else if( id == R.id.btMask )
					{
						deselectAll();
						selectButton(v.getId() );
						hideSubToolbar();

						mode = 3;
						brushSizeLayout.setVisibility(View.VISIBLE);
						// The brush slider covers sizes 3..100, so progress is brushSize - 3; the
						// default size 20 gives progress 17.
						brushSeekBar.setMax(97);
						brushSeekBar.setProgress(brushSize - 3);
						toolsListener.onMaskSelected();
						toolsListener.onBrushChanged(getBrushSize(), createBrushIcon());
					}
				else if( id == R.id.btApagarMascara )
					{
						deselectAll();
						selectButton(v.getId() );
						hideSubToolbar();

						// Erase shares the brush slider range with the mask tool but sets mode 6
						// and the erasing flag.
						erasing = true;
						mode = 6;
						brushSizeLayout.setVisibility(View.VISIBLE);
						brushSeekBar.setMax(97);
						brushSeekBar.setProgress(brushSize - 3);
						toolsListener.onEraseSelected();
						toolsListener.onBrushChanged(getBrushSize(), createBrushIcon());
					}
				else
					{
						mode = 0;
					}
			}

		public void setRectVisible( boolean rectVisible )
			{
				this.rectVisible = rectVisible;
			}

		public void setCircleVisible( boolean b )
			{
				this.circleVisible = b;
			}

		/**
		 * Clears the selected flag on every point and hides the delete button.
		 */
		public void deselectAll()
			{
				NDES_AnimacaoController.getInstance().forEachPoint( new NDES_AnimacaoController.IteradorDePonto()
				{
					@Override
					public void visit( NDES_Point point )
						{
							point.setSelected(false);
						}
				});

				floatingActionButton.setVisibility(View.INVISIBLE);
			}

		/**
		 * Treats the drag from pointA to pointB as a rectangle selection, or as a tap when the two
		 * points lie close together.
		 */
		public void selectArea( final NDES_Point pointA, final NDES_Point pointB, final float scale )
			{
				this.pointA = pointA;
				this.pointB = pointB;

				// Orders the corners so left <= right and top <= bottom whichever way the drag
				// went; Rect.contains then excludes the right and bottom edges.
				final Rect rect = new Rect(
						Math.round( pointB.getX()<pointA.getX() ? pointB.getX() : pointA.getX() ),
						Math.round( pointB.getY()<pointA.getY() ? pointB.getY() : pointA.getY() ),
						Math.round( pointB.getX()>pointA.getX() ? pointB.getX() : pointA.getX() ),
						Math.round( pointB.getY()>pointA.getY() ? pointB.getY() : pointA.getY() ));
				rectVisible = true;

				NDES_AnimacaoController.getInstance().forEachPoint( new NDES_AnimacaoController.IteradorDePonto()
				{

					@Override
					public void visit( NDES_Point point )
						{
							point.setSelected( rect.contains( Math.round(point.getX()), Math.round(point.getY()) ) );
						}
				});

				// A drag no longer than 20 units times scale counts as a tap: with scale 1.5 every
				// point within 30 units of pointB is also selected. Only this path shows the
				// delete button.
				if( pointA.distanceTo( pointB ) <= scale * 20.0 )
					{
						NDES_AnimacaoController.getInstance().forEachPoint( new NDES_AnimacaoController.IteradorDePonto()
						{

							@Override
							public void visit( NDES_Point point )
								{
									if( point.isWithinDistance( pointB, scale * 20.0 ) )
										{
											point.setSelected(true);
											floatingActionButton.setVisibility(View.VISIBLE);
										}
								}
						});
					}
			}

		public void setFabVisible( boolean b )
			{
				floatingActionButton.setVisibility( b ? View.VISIBLE : View.INVISIBLE );
			}

		public Bitmap keepInsideMask( float x, float y, float scale )
			{
				touchX = x;
				touchY = y;
				return maskController.addMaskStroke(x, y, scale);
			}

		public Bitmap eraseMask( float x, float y, float scale )
			{
				touchX = x;
				touchY = y;
				return maskController.eraseMaskStroke(x, y, scale);
			}

		/**
		 * Draws the mask first so the rectangle and brush outline end up on top of it in the same
		 * bitmap.
		 */
		public void drawOverlay( Bitmap bitmap, float scale )
			{
				maskController.drawMaskOn(bitmap);

				Canvas canvas = new Canvas(bitmap);

				// Keeps outlines about the same size on screen as zoom changes: scale 0.5 gives
				// max(8, 2) = 8, scale 4 gives max(1, 2) = 2.
				final float strokeWidth = Math.max( NDES_ToolsController.strokeWidth / scale, NDES_ToolsController.strokeWidth / 2f );
				if( pointA != null && pointB != null )
					{
						if( rectVisible )
							{
								// Dash and gap lengths are divided by scale too, so the pattern
								// keeps its on-screen spacing; the gap is twice the dash.
								rectPaint.setPathEffect(new DashPathEffect(new float[]
										{ NDES_BitmapTriangulation.dashLength / scale, (NDES_BitmapTriangulation.dashLength * 2f) / scale }, 0));
								rectPaint.setStrokeWidth(strokeWidth);
								canvas.drawRect(pointA.getX(), pointA.getY(), pointB.getX(), pointB.getY(), rectPaint);
							}
					}

				if( circleVisible )
					{
						circlePaint.setStrokeWidth(strokeWidth);
						// The brush radius is in screen units, so dividing by scale gives the
						// matching radius in bitmap units.
						canvas.drawCircle(touchX, touchY, getBrushSize() / scale, circlePaint);
					}
			}

		/**
		 * Null empties the mask; any other bitmap is copied into the mask controller, leaving the
		 * caller's bitmap untouched.
		 */
		public void setMaskBitmap( Bitmap bitmap )
			{
				if( bitmap ==null )
					this.maskController.clear();
				else
					this.maskController.setBaseBitmap(bitmap);
			}

		public static Bitmap getMaskBitmap()
			{
				if( instance!=null )
					return instance.maskController.bitmap;

				return null;
			}

		public int getSequenceWidth()
			{
				return sequenceWidth;
			}

		/**
		 * Reads the shared instance without a check, so it must only run after getInstance has
		 * created it.
		 */
		public static int getBrushSize()
			{
				return instance.brushSize;
			}

		public int getMode()
			{
				return mode;
			}

		public boolean isSubToolbarShown()
			{
				return subToolbarShown;
			}

		public void hideSubToolbar()
			{
				subToolbarShown = false;
				speedLayout.setVisibility(View.INVISIBLE);
				if( toolsListener!=null )
					toolsListener.onSubToolbarHidden();
			}

		public void showSubToolbar()
			{
				subToolbarShown = true;
				speedLayout.setVisibility(View.VISIBLE);
				if( toolsListener!=null )
					toolsListener.onSubToolbarShown();
			}

		public void setSeekBarVisible(boolean b)
			{
				brushSizeLayout.setVisibility( b ? View.VISIBLE : View.INVISIBLE );
			}

		public void setSubToolbarVisible(boolean b)
			{
				speedLayout.setVisibility( b ? View.VISIBLE : View.INVISIBLE );
			}

		/**
		 * Recreates the mask controller and paints, binds every tool button and both seek bars in
		 * the current activity, and resets all panels to hidden. The tool buttons start disabled
		 * until setToolsEnabled(true).
		 */
		public void initViews()
			{
				maskController = new MaskController();

				previewImage = activity.findViewById(R.id.detalhesTopo);
				previewImage.setVisibility(View.INVISIBLE);

				rectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				rectPaint.setFilterBitmap(true);
				rectPaint.setStyle(Paint.Style.STROKE);
				rectPaint.setColor(Color.WHITE);
				rectPaint.setStrokeWidth(strokeWidth);

				circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				circlePaint.setFilterBitmap(true);
				circlePaint.setStyle(Paint.Style.STROKE);
				circlePaint.setColor(Color.WHITE);
				circlePaint.setStrokeWidth(strokeWidth);

				fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				fillPaint.setFilterBitmap(true);
				fillPaint.setStyle(Paint.Style.FILL);
				fillPaint.setAlpha(maskController.getAlpha());
				fillPaint.setColor(maskController.getColor());

				movementButton = activity.findViewById(R.id.btMovimento);
				movementButton.setEnabled(false);
				movementButton.setImageResource(R.drawable.run_black_icon);
				movementButton.setOnClickListener(this);

				sequenceButton = activity.findViewById(R.id.btMovSequence);
				sequenceButton.setEnabled(false);
				sequenceButton.setImageResource(R.drawable.swap_black_icon);
				sequenceButton.setOnClickListener(this);

				selectToolButton = activity.findViewById(R.id.btSelect);
				selectToolButton.setEnabled(false);
				selectToolButton.setImageResource(R.drawable.select_black_icon);
				selectToolButton.setOnClickListener(this);

				zoomButton = activity.findViewById(R.id.btZoom);
				zoomButton.setEnabled(false);
				zoomButton.setImageResource(R.drawable.zoom_black_icon);
				zoomButton.setOnClickListener(this);

				stabilizeButton = activity.findViewById(R.id.btEstabilizar);
				stabilizeButton.setEnabled(false);
				stabilizeButton.setImageResource(R.drawable.scale_black_icon);
				stabilizeButton.setOnClickListener(this);

				maskButton = activity.findViewById(R.id.btMask);
				maskButton.setEnabled(false);
				maskButton.setImageResource(R.drawable.brush_black_icon);
				maskButton.setOnClickListener(this);

				eraseButton = activity.findViewById(R.id.btApagarMascara);
				eraseButton.setEnabled(false);
				eraseButton.setImageResource(R.drawable.eraser_black_icon);
				eraseButton.setOnClickListener(this);

				floatingActionButton = activity.findViewById(R.id.btDelete);
				floatingActionButton.setVisibility(View.INVISIBLE);
				floatingActionButton.setImageResource(R.drawable.delete_black_icon);
				floatingActionButton.setOnClickListener(this);

				brushSeekBar = activity.findViewById(R.id.seekTamanhoPincel);
				brushSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					// Only user drags change values; the mode decides whether progress means
					// sequence width (24 + progress) or brush size (3 + progress).
					public void onProgressChanged( SeekBar seekBar, int progress, boolean b )
						{
							if( b )
								{
									switch( mode )
										{
											case 5:
												sequenceWidth = minStrokeSize + progress;
												toolsListener.onSequenceWidthChanged(sequenceWidth, createSequenceIcon());
												break;
											case 3:
												brushSize = progress + 3;
												toolsListener.onBrushChanged(brushSize, createBrushIcon());
												break;
											case 6:
												brushSize = progress + 3;
												toolsListener.onBrushChanged(brushSize, createBrushIcon());
												break;
										}
								}
						}

					public void onStartTrackingTouch( SeekBar seekBar )
						{

						}

					// Runs in every mode and passes a null icon, so the listener must accept
					// onSequenceWidthChanged without an icon even after a brush drag.
					public void onStopTrackingTouch( SeekBar seekBar )
						{
							toolsListener.onSequenceWidthChanged(sequenceWidth, null );
						}
				});


				speedSeekBar = activity.findViewById(R.id.seekTempoVelocidade);
				speedSeekBar.setMax(8000);
				speedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					public void onProgressChanged( SeekBar seekBar, int i, boolean b )
						{
							// Computed for every change, including ones made in code: with max
							// 8000 this is 10000 - i, so progress 0 gives 10000 ms and 2500 gives
							// 7500 ms.
							duration = 10000 - Math.round( (i / (float)seekBar.getMax()) * 8000f  );

							if( b )
								{
									NumberFormat numberFormat = NumberFormat.getInstance();
									numberFormat.setMaximumFractionDigits(1);

									// Builds a fresh preview each change: a filled circle with a
									// white ring inset 2 px, then the duration in seconds with one
									// decimal, such as 7.5s.
									Bitmap dest = Bitmap.createBitmap(previewImage.getWidth(), previewImage.getHeight(), Bitmap.Config.ARGB_8888);
									Canvas canvas = new Canvas(dest);

									Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
									mPaint.setFilterBitmap(true);
									mPaint.setColor(ResourcesCompat.getColor(activity.getResources(), R.color.colorAzulPadrao, null) );
									mPaint.setStyle(Paint.Style.FILL);
									canvas.drawCircle( dest.getWidth()/2, dest.getHeight()/2, (canvas.getHeight()/2)-2, mPaint );
									mPaint.setColor( Color.WHITE );
									mPaint.setStyle(Paint.Style.STROKE);
									mPaint.setStrokeWidth(4f);
									canvas.drawCircle( dest.getWidth()/2, dest.getHeight()/2, (canvas.getHeight()/2)-2, mPaint );

									String text = numberFormat.format( duration / 1000f ) + "s";

									mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
									mPaint.setColor( Color.WHITE );
									mPaint.setTextAlign(Paint.Align.CENTER);
									mPaint.setTextSize(60f);
									mPaint.setFakeBoldText(true);

									// Subtracting half of descent + ascent, where ascent is
									// negative, shifts the baseline down so the text sits centred
									// vertically in the circle.
									canvas.drawText(text, Math.round(canvas.getWidth() / 2f), Math.round(canvas.getHeight() / 2f - ((mPaint.descent() + mPaint.ascent()) / 2f)), mPaint);

									previewImage.setImageBitmap(dest);

									toolsListener.onDurationChanged(duration);
								}
						}

					// The preview is shown only while the speed slider is being dragged and is
					// hidden again on release, when the final duration is reported.
					public void onStartTrackingTouch( SeekBar seekBar )
						{
							previewImage.setVisibility(View.VISIBLE);
						}

					public void onStopTrackingTouch( SeekBar seekBar )
						{
							previewImage.setVisibility(View.INVISIBLE);
							toolsListener.onDurationChangeFinished(duration);
						}
				});

				brushSizeLayout = activity.findViewById(R.id.subToolTamMascara);
				brushSizeLayout.setVisibility(View.INVISIBLE);

				speedLayout = activity.findViewById(R.id.subToolVelocidadePreview);
				speedLayout.setVisibility(View.INVISIBLE);

				maskController.clear();
				maskController.setAlpha(maskAlpha);

				subToolbarShown = false;
			}

		/**
		 * The icon is sequenceWidth + 10 wide and 10 high; the point runs from x 5 to
		 * sequenceWidth + 5 along the middle, leaving 5 px at each end for the drawing.
		 */
		public Bitmap createSequenceIcon()
			{
				Bitmap icon = Bitmap.createBitmap( sequenceWidth + 10, 10, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(icon);
				NDES_Point point = new NDES_Point(5f, 5f, sequenceWidth + 5, 5f);
				point.drawPoint(canvas, 255, 1f);
				point.drawArrow(canvas, 255, 1f);
				return icon;
			}

		public Bitmap createBrushIcon()
			{
				// Side length is the brush diameter plus two outline widths: brush 20 with width 4
				// gives a 48 px square, leaving room for the outline at the edge.
				Bitmap icon = Bitmap.createBitmap(
						Math.round((getBrushSize() * 2) + (strokeWidth * 2f)),
						Math.round((getBrushSize() * 2) + (strokeWidth * 2f)), Bitmap.Config.ARGB_8888);

				Canvas canvas = new Canvas( icon );
				circlePaint.setStrokeWidth(strokeWidth);

				// The fill colour marks the tool: red for mask mode 3, green in any other mode,
				// such as erase.
				if( mode ==  3 )
					fillPaint.setColor(Color.RED);
				else
					fillPaint.setColor(Color.GREEN);

				canvas.drawCircle(
						Math.round(icon.getWidth()/2f),
						Math.round(icon.getHeight()/2f),
						getBrushSize(), fillPaint );
				canvas.drawCircle(
						Math.round(icon.getWidth()/2f),
						Math.round(icon.getHeight()/2f),
						getBrushSize(), circlePaint );

				return icon;
			}

		public void setDurationProgress( int duration )
			{
				//Changes the progress first so the listener fires even when the final value is unchanged
				speedSeekBar.setProgress( 1 );
				speedSeekBar.setProgress( 2 );
				// Inverts the speed mapping used above: duration 7500 sets progress 2500. Since
				// the change comes from code, the listener only updates the duration field and
				// draws no preview.
				speedSeekBar.setProgress( 10000 - duration );
			}

		public static int getMaskAlpha()
			{
				if( instance == null )
					return 150;

				return instance.maskAlpha;
			}

		public static int getMaskColor()
			{
				if( instance == null )
					return Color.RED;

				return instance.maskController.getColor();
			}

		public void setToolsListener( ToolsListener listener )
			{
				this.toolsListener = listener;
			}

		/**
		 * Panels are reset only on the change from disabled to enabled, so calling this again with
		 * true leaves an open panel as it is.
		 */
		public void setToolsEnabled( boolean toolsEnabled )
			{
				if( toolsEnabled && !this.toolsEnabled )
					{
						subToolbarShown = false;
						brushSizeLayout.setVisibility(View.INVISIBLE);
						speedLayout.setVisibility(View.INVISIBLE);
						floatingActionButton.setVisibility(View.INVISIBLE);
					}

				this.toolsEnabled = toolsEnabled;
				this.stabilizeButton.setEnabled(toolsEnabled);
				this.movementButton.setEnabled(toolsEnabled);
				this.sequenceButton.setEnabled(toolsEnabled);
				this.maskButton.setEnabled(toolsEnabled);
				this.eraseButton.setEnabled(toolsEnabled);
				this.selectToolButton.setEnabled(toolsEnabled);
				this.zoomButton.setEnabled(toolsEnabled);
			}

		/**
		 * Returns null only when initViews has never run, since that is where the mask controller
		 * is created.
		 */
		public BlurMaskFilter getBlurFilter( float scale )
			{
				MaskController maskController = this.maskController;
				if( maskController != null )
					return maskController.createBlurFilter(scale);

				return null;
			}

		/**
		 * Callbacks fired by the controller. Most calls are made without a null check; only the
		 * sub toolbar callbacks are guarded.
		 */
		public interface ToolsListener
			{
				public void onStabilizeSelected();
				public void onMovementSelected();
				public void onMaskSelected();
				public void onSequenceSelected();
				public void onEraseSelected();
				public void onDeleteSelected();
				public void onSelectSelected();
				public void onBrushChanged( int brushSize, Bitmap icon );
				public void onDurationChanged( int duration );
				public void onDurationChangeFinished( int duration );
				public void onSequenceWidthChanged( int width, Bitmap icon );
				public void onSubToolbarShown();
				void onSubToolbarHidden();

				void onZoomSelected();
			}


		/**
		 * Holds the mask as an ARGB bitmap drawn through its own canvas. Each stroke also returns
		 * a separate bitmap holding just the pixels that stroke changed.
		 */
		private class MaskController
			{
				public Bitmap bitmap;
				private Canvas maskCanvas;
				/**
				 * Blur radius as a fraction of the on-bitmap brush radius; createBlurFilter scales
				 * it by brush size and zoom.
				 */
				private float blurRadius = 0.1f;
				private BlurMaskFilter blurMaskFilter = new BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.NORMAL);
				private Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG),
						maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

				protected MaskController()
					{
						maskPaint.setAntiAlias(true);
						maskPaint.setFilterBitmap(true);
						maskPaint.setStyle(Paint.Style.FILL);
						maskPaint.setAlpha(150);
						// setColor also sets alpha, so the 150 set above is replaced by the
						// colour's alpha here; initViews sets the overlay alpha afterwards through
						// setAlpha.
						maskPaint.setColor(Color.RED);
						maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
						maskPaint.setMaskFilter( blurMaskFilter );

						strokePaint.setStyle(Paint.Style.FILL);
						strokePaint.setFilterBitmap(true);
						strokePaint.setColor(Color.RED);
						strokePaint.setMaskFilter( blurMaskFilter );
					}

				public void setBaseBitmap( Bitmap bitmap )
					{
						// A Canvas needs a mutable bitmap, so the mask is kept as a mutable
						// ARGB_8888 copy rather than the caller's bitmap.
						this.bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
						maskCanvas = new Canvas(this.bitmap);
					}

				public BlurMaskFilter createBlurFilter( float scale )
					{
						// Radius equals brush size / scale * 0.1: brush 20 at scale 2 gives 1.0.
						// BlurMaskFilter rejects radii that are not positive, so scale must be a
						// positive finite value.
						return new BlurMaskFilter( ((1f/scale) * getBrushSize()) * blurRadius, BlurMaskFilter.Blur.NORMAL);
					}

				/**
				 * Draws with maskPaint, so the mask appears at the overlay alpha and softened by
				 * the fixed small blur, blended over the frame.
				 */
				public void drawMaskOn(Bitmap bitmap)
					{
						if( this.bitmap==null )
							return;

						Canvas canvas = new Canvas(bitmap);
						canvas.drawBitmap( this.bitmap, 0, 0, maskPaint);
					}

				public Bitmap addMaskStroke( float x, float y, float scale )
					{
						// The first stroke after clear creates an empty mask sized to the scaled
						// animation frame, with a new canvas bound to it.
						if( bitmap ==null )
							{
								this.bitmap = Bitmap.createBitmap(NDES_AnimacaoController.getScaledWidth(), NDES_AnimacaoController.getScaledHeight(), Bitmap.Config.ARGB_8888);
								this.maskCanvas = new Canvas(bitmap);
							}

						// The xfermode is reset to null before each draw because eraseMaskStroke
						// leaves CLEAR on this shared paint.
						this.strokePaint.setMaskFilter( createBlurFilter(scale) );

						Bitmap temp = Bitmap.createBitmap( bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888 );
						Canvas canvas = new Canvas(temp);

						//Desenha o circulo do pincel
						strokePaint.setXfermode( null );
						canvas.drawCircle(x, y, getBrushSize() * (1f / scale), strokePaint);

						//Remove do circulo a area que ja faz parte da mascara
						strokePaint.setXfermode( new PorterDuffXfermode(PorterDuff.Mode.DST_OUT) );
						// DST_OUT removes from the new circle every pixel the mask already covers,
						// so temp holds only newly painted area. This must come before the circle
						// is added to the mask, or temp would come out empty.
						canvas.drawBitmap( bitmap, 0, 0, strokePaint );

						//Adiciona o circulo a mascara
						strokePaint.setXfermode( null );
						this.maskCanvas.drawCircle(x, y, getBrushSize() * (1f / scale), strokePaint);

						return temp;
					}

				public Bitmap eraseMaskStroke( float x, float y, float scale )
					{
						// There is nothing to erase without a mask, so the caller gets null
						// instead of a bitmap.
						if( bitmap ==null )
							return null;

						Bitmap temp = Bitmap.createBitmap( bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888 );
						Canvas canvas = new Canvas(temp);

						//Define o filtro de desfoque proporcional ao zoom atual e ao tamanho do pincel
						this.strokePaint.setMaskFilter(createBlurFilter(scale));

						//Draw a circle that represents the area to be kept
						strokePaint.setXfermode( null );
						canvas.drawCircle(x, y, getBrushSize() * (1f / scale), strokePaint);

						//Draw the area to be kept from the mask
						strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
						// DST_IN keeps only the parts of the circle the mask already covers, so
						// temp holds the mask pixels this stroke removes.
						canvas.drawBitmap(bitmap, 0, 0, strokePaint);

						//Clear the circle from the mask
						strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
						// Clearing happens after temp is built, because reading the mask once this
						// circle is cleared would leave temp empty.
						maskCanvas.drawCircle(x, y, getBrushSize() * (1f / scale), strokePaint);

						return temp;
					}

				/**
				 * Returns the full ARGB colour, so its alpha is the overlay alpha last set.
				 */
				public int getColor()
					{
						return this.maskPaint.getColor();
					}

				public void setAlpha( int newAlpha )
					{
						this.maskPaint.setAlpha( newAlpha );
					}

				public int getAlpha()
				{
					return this.maskPaint.getAlpha( );
				}

				/**
				 * Only drops the bitmap. The next addMaskStroke call creates a fresh bitmap and
				 * canvas together.
				 */
				public void clear()
					{
						if( bitmap !=null )
							{
								bitmap = null;
							}
					}


			}
	}
