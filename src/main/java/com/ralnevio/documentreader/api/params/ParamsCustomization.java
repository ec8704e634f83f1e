/*
 * Stores a set of display settings (camera-frame geometry and colours, status and result-status
 * text, background mask, animation images with their scale types and matrices, and button
 * drawables) and lets outside code change them only through a staged editor. Readers use the
 * public getters, while every setter is package-private. Callers outside the package call edit(),
 * chain CustomizationEditor setters that write into a private working copy, and then call apply()
 * to copy every field back into the original. applyImmediately() does the same and then sends a
 * broadcast with action "customizeActivity". All copying is shallow, so drawables, matrices,
 * typefaces and spannable text are shared by reference between the original and the working copy.
 */
package com.ralnevio.documentreader.api.params;

import android.content.Context;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.widget.ImageView;

import androidx.annotation.FloatRange;
import androidx.annotation.IntRange;
import androidx.annotation.NonNull;

/**
 * Any field the constructor does not set starts as null or false. The boxed Integer and Float
 * getters return null for a value that was never set, so a caller that unboxes one must check for
 * null first. The range annotations on the setters are lint hints only: nothing here clamps or
 * rejects a value, so an out-of-range number is stored and returned unchanged.
 */
@SuppressWarnings("unused")
public class ParamsCustomization {

	/**
	 * Paint.Cap style for the ends of the frame lines. The constructor starts it at ROUND, and the
	 * setter accepts null like every other object field.
	 */
	private Paint.Cap cameraFrameLineCap;
	/**
	 * Stays apart from the mShowBackgroundMask flag: changing one leaves the other as it was.
	 * Starts at 0.3.
	 */
	private Float mBackgroundMaskAlpha;
	private Drawable mBorderBackgroundImage;
	private String mActivityIndicatorColor;
	/**
	 * Neither aspect ratio has a default, so both read as null until an editor sets them.
	 */
	private Float mCameraFrameLandscapeAspectRatio;
	private Float mCameraFramePortraitAspectRatio;
	private Float mCameraFrameCornerRadius;
	/**
	 * Exposed as getCameraFrameVerticalPositionMultiplier and
	 * setCameraFrameVerticalPositionMultiplier, so search for those names rather than this field's
	 * name.
	 */
	private Float mCameraFramePositionMultiplier;
	/**
	 * Null by default. The setter's annotation documents 0 to 25, but any Integer is kept.
	 */
	private Integer mCameraFrameBorderWidth;
	/**
	 * Colours are held as raw Strings. Nothing in this class parses or validates them, so a
	 * malformed value passes through copy() untouched.
	 */
	private String mCameraFrameDefaultColor;
	private String mCameraFrameActiveColor;
	private Integer mCameraFrameLineLength;
	/**
	 * Starts at 0. Any Integer, including null, is accepted, and this class gives the number no
	 * meaning.
	 */
	private Integer mCameraFrameShapeType;

	/**
	 * Shared by reference through copy(), so the original and any editor's working copy point at
	 * one SpannableString object.
	 */
	private SpannableString mCustomLabelStatus;
	private String mStatusTextColor;
	private Integer mStatusTextSize;
	private Typeface mStatusTextFont;
	private Float mStatusPositionMultiplier;
	/**
	 * Starts true in the constructor, as do mShowResultStatusMessages, mShowNextPageAnimation and
	 * mShowBackgroundMask.
	 */
	private boolean mShowStatusMessages;
	private String mStatus;

	/**
	 * The editor writes this field directly instead of calling its setter, but the effect is the
	 * same plain assignment.
	 */
	private Float mResultStatusPositionMultiplier;
	private boolean mShowResultStatusMessages;
	private String mResultStatus;
	private String mResultStatusTextColor;
	private String mResultStatusBackgroundColor;
	private Integer mResultStatusTextSize;
	private Typeface mResultStatusTextFont;
	private String mTintColor;
	private String mMultipageButtonBackgroundColor;
	private Drawable closeButtonDrawable;
	private Drawable changeFrameButtonCollapseImageDrawable, changeFrameButtonExpandImageDrawable;
	private Drawable torchButtonOnImageDrawable, torchButtonOffImageDrawable;
	private Drawable cameraSwitchButtonImage;
	private Drawable captureButtonImageDrawable;

	/**
	 * Of these three flags, mShowHelpAnimation is the only one the constructor leaves at false.
	 */
	private boolean mShowNextPageAnimation;
	private boolean mShowHelpAnimation;
	private boolean mShowBackgroundMask;
	/**
	 * Each animation image has three independent settings (drawable, scale type, matrix). Setting
	 * one leaves the other two as they were, and each may be null.
	 */
	private Drawable mHelpAnimationImage;
	private ImageView.ScaleType mHelpAnimationImageScaleType;
	private Matrix mHelpAnimationImageMatrix;
	private Drawable mMultipageAnimationFrontImage;
	private ImageView.ScaleType mMultipageAnimationFrontImageScaleType;
	private Matrix mMultipageAnimationFrontImageMatrix;
	private Drawable mMultipageAnimationBackImage;
	private ImageView.ScaleType mMultipageAnimationBackImageScaleType;
	private Matrix mMultipageAnimationBackImageMatrix;
	/**
	 * No default. The setter's annotation documents zero or more.
	 */
	private Integer mCameraFrameOffsetWidth;
	/**
	 * The only position multiplier with a default (1), so it never reads null unless a caller sets
	 * null.
	 */
	private Float mCustomStatusPositionMultiplier;

	/**
	 * The editor also builds its working copy through this constructor, but copy() then overwrites
	 * every field. These defaults therefore only reach callers through an instance created
	 * directly with new.
	 */
	public ParamsCustomization() {
		this.mShowStatusMessages = true;
		this.mShowResultStatusMessages = true;
		this.mShowNextPageAnimation = true;
		this.mShowBackgroundMask = true;
		
		this.mCameraFrameLineLength = 25;
		this.mCameraFrameShapeType = 0;
		this.mBackgroundMaskAlpha = 0.3f;
		this.mCameraFrameCornerRadius = 10f;
		this.cameraFrameLineCap = Paint.Cap.ROUND;
		this.mCustomStatusPositionMultiplier = 1f;
	}

	public String getStatus() {
		return mStatus;
	}

	/**
	 * Package-private like every setter here, so code outside this package can only change values
	 * by way of CustomizationEditor.
	 */
	void setStatus(String status) {
		mStatus = status;
	}

	public String getResultStatus() {
		return mResultStatus;
	}

	void setResultStatus(String resultStatus) {
		mResultStatus = resultStatus;
	}

	public boolean isShowStatusMessages() {
		return mShowStatusMessages;
	}

	void setShowStatusMessages( boolean showStatusMessages ) {
		mShowStatusMessages = showStatusMessages;
	}

	public boolean isShowResultStatusMessages() {
		return mShowResultStatusMessages;
	}

	void setShowResultStatusMessages( boolean showResultStatusMessages ) {
		mShowResultStatusMessages = showResultStatusMessages;
	}

	public boolean isShowHelpAnimation() {
		return mShowHelpAnimation;
	}

	void setShowHelpAnimation( boolean showHelpAnimation ) {
		mShowHelpAnimation = showHelpAnimation;
	}

	public Integer getCameraFrameBorderWidth() {
		return mCameraFrameBorderWidth;
	}

	void setCameraFrameBorderWidth(@IntRange(from = 0, to = 25) Integer cameraFrameBorderWidth) {
		mCameraFrameBorderWidth = cameraFrameBorderWidth;
	}

	public String getCameraFrameDefaultColor() {
		return mCameraFrameDefaultColor;
	}

	void setCameraFrameDefaultColor( String cameraFrameDefaultColor ) {
		mCameraFrameDefaultColor = cameraFrameDefaultColor;
	}

	public String getCameraFrameActiveColor() {
		return mCameraFrameActiveColor;
	}

	void setCameraFrameActiveColor( String cameraFrameActiveColor ) {
		mCameraFrameActiveColor = cameraFrameActiveColor;
	}

	public Typeface getStatusTextFont() {
		return mStatusTextFont;
	}

	void setStatusTextFont(Typeface statusTextFont) {
		mStatusTextFont = statusTextFont;
	}

	public Integer getStatusTextSize() {
		return mStatusTextSize;
	}

	/**
	 * Same 8 to 24 hint as the result-status size. Null is allowed and is the starting value.
	 */
	void setStatusTextSize(@IntRange(from = 8, to = 24) Integer statusTextSize) {
		mStatusTextSize = statusTextSize;
	}

	public String getStatusTextColor() {
		return mStatusTextColor;
	}

	void setStatusTextColor( String statusTextColor ) {
		mStatusTextColor = statusTextColor;
	}

	public Integer getCameraFrameShapeType() {
		return mCameraFrameShapeType;
	}

	/**
	 * Has no range annotation, so lint does not flag any value here.
	 */
	void setCameraFrameShapeType( Integer cameraFrameShapeType ) {
		mCameraFrameShapeType = cameraFrameShapeType;
	}

	public Integer getCameraFrameLineLength() {
		return mCameraFrameLineLength;
	}

	//5 - 100, default: 25
	void setCameraFrameLineLength(@IntRange(from = 5, to = 100)Integer cameraFrameLineLength) {
		mCameraFrameLineLength = cameraFrameLineLength;
	}

	public Typeface getResultStatusTextFont() {
		return mResultStatusTextFont;
	}

	void setResultStatusTextFont(Typeface resultStatusTextFont) {
		mResultStatusTextFont = resultStatusTextFont;
	}

	public Integer getResultStatusTextSize() {
		return mResultStatusTextSize;
	}

	/**
	 * A lint-only bound again: 4 or 40 is stored as given.
	 */
	void setResultStatusTextSize(@IntRange(from = 8, to = 24) Integer resultStatusTextSize) {
		mResultStatusTextSize = resultStatusTextSize;
	}

	public String getResultStatusTextColor() {
		return mResultStatusTextColor;
	}

	void setResultStatusTextColor( String resultTextColor ) {
		mResultStatusTextColor = resultTextColor;
	}

	public String getResultStatusBackgroundColor() {
		return mResultStatusBackgroundColor;
	}

	void setResultStatusBackgroundColor( String resultStatusBackgroundColor ) {
		mResultStatusBackgroundColor = resultStatusBackgroundColor;
	}

	public String getMultipageButtonBackgroundColor() {
		return mMultipageButtonBackgroundColor;
	}

	void setMultipageButtonBackgroundColor( String multipageButtonBackgroundColor ) {
		mMultipageButtonBackgroundColor = multipageButtonBackgroundColor;
	}

	public String getTintColor() {
		return mTintColor;
	}

	void setTintColor( String tintColor ) {
		mTintColor = tintColor;
	}

	public String getActivityIndicatorColor() {
		return mActivityIndicatorColor;
	}

	void setActivityIndicatorColor( String activityIndicatorColor ) {
		mActivityIndicatorColor = activityIndicatorColor;
	}

	public boolean isShowNextPageAnimation() {
		return mShowNextPageAnimation;
	}

	void setShowNextPageAnimation( boolean showNextPageAnimation ) {
		mShowNextPageAnimation = showNextPageAnimation;
	}

	public boolean isShowBackgroundMask() {
		return mShowBackgroundMask;
	}

	void setShowBackgroundMask( boolean showBackgroundMask ) {
		mShowBackgroundMask = showBackgroundMask;
	}

	/**
	 * The editor reaches this setter through setHelpAnimationImage, a shorter name than the
	 * getter's.
	 */
	public Drawable getHelpAnimationImageDrawable() {
		return mHelpAnimationImage;
	}

	void setHelpAnimationImageDrawable( Drawable helpAnimationImage ) {
		mHelpAnimationImage = helpAnimationImage;
	}

	public ImageView.ScaleType getHelpAnimationImageScaleType() {
		return mHelpAnimationImageScaleType;
	}

	void setHelpAnimationImageScaleType( ImageView.ScaleType helpAnimationImageScaleType ) {
		mHelpAnimationImageScaleType = helpAnimationImageScaleType;
	}

	public Matrix getHelpAnimationImageMatrix() {
		return mHelpAnimationImageMatrix;
	}

	/**
	 * Stores the caller's Matrix itself. Mutating that Matrix later, for example with postScale,
	 * changes what this getter returns without any call to apply().
	 */
	void setHelpAnimationImageMatrix( Matrix helpAnimationImageMatrix ) {
		mHelpAnimationImageMatrix = helpAnimationImageMatrix;
	}

	public Drawable getMultipageAnimationFrontImage() {
		return mMultipageAnimationFrontImage;
	}

	void setMultipageAnimationFrontImage( Drawable multipageAnimationFrontImage ) {
		mMultipageAnimationFrontImage = multipageAnimationFrontImage;
	}

	public ImageView.ScaleType getMultipageAnimationFrontImageScaleType() {
		return mMultipageAnimationFrontImageScaleType;
	}

	void setMultipageAnimationFrontImageScaleType( ImageView.ScaleType multipageAnimationFrontImageScaleType ) {

		mMultipageAnimationFrontImageScaleType = multipageAnimationFrontImageScaleType;
	}

	public Matrix getMultipageAnimationFrontImageMatrix() {
		return mMultipageAnimationFrontImageMatrix;
	}

	void setMultipageAnimationFrontImageMatrix( Matrix multipageAnimationFrontImageMatrix ) {
		mMultipageAnimationFrontImageMatrix = multipageAnimationFrontImageMatrix;
	}

	public Drawable getMultipageAnimationBackImage() {
		return mMultipageAnimationBackImage;
	}

	void setMultipageAnimationBackImage( Drawable multipageAnimationBackImage ) {
		mMultipageAnimationBackImage = multipageAnimationBackImage;
	}

	public ImageView.ScaleType getMultipageAnimationBackImageScaleType() {
		return mMultipageAnimationBackImageScaleType;
	}

	void setMultipageAnimationBackImageScaleType( ImageView.ScaleType multipageAnimationBackImageScaleType ) {
		mMultipageAnimationBackImageScaleType = multipageAnimationBackImageScaleType;
	}

	public Matrix getMultipageAnimationBackImageMatrix() {
		return mMultipageAnimationBackImageMatrix;
	}

	void setMultipageAnimationBackImageMatrix( Matrix multipageAnimationBackImageMatrix ) {
		mMultipageAnimationBackImageMatrix = multipageAnimationBackImageMatrix;
	}

	/**
	 * Null until set, unlike mCustomStatusPositionMultiplier, which starts at 1.
	 */
	public Float getStatusPositionMultiplier() {
		return mStatusPositionMultiplier;
	}

	void setStatusPositionMultiplier(Float statusPositionMultiplier) {
		mStatusPositionMultiplier = statusPositionMultiplier;
	}

	public Float getResultStatusPositionMultiplier() {
		return mResultStatusPositionMultiplier;
	}

	void setResultStatusPositionMultiplier(Float resultStatusPositionMultiplier) {
		mResultStatusPositionMultiplier = resultStatusPositionMultiplier;
	}

	public Drawable getBorderBackgroundImage() {
		return mBorderBackgroundImage;
	}

	void setBorderBackgroundImage(Drawable borderBackgroundImage) {
		mBorderBackgroundImage = borderBackgroundImage;
	}

	public Float getBackgroundMaskAlpha() {
		return mBackgroundMaskAlpha;
	}

	/**
	 * The annotation documents 0.0 to 1.0. A value such as 1.5 is still stored as is.
	 */
	void setBackgroundMaskAlpha(@FloatRange(from = 0.0, to = 1.0) Float backgroundMaskAlpha) {
		mBackgroundMaskAlpha = backgroundMaskAlpha;
	}

	/**
	 * It has no default, so it is null until set.
	 */
	public Integer getCameraFrameOffsetWidth() {
		return mCameraFrameOffsetWidth;
	}

	/**
	 * A lint hint for zero or more. Null, the starting value, is also accepted.
	 */
	void setCameraFrameOffsetWidth(@IntRange(from = 0) Integer cameraFrameOffsetWidth) {
		mCameraFrameOffsetWidth = cameraFrameOffsetWidth;
	}

	/**
	 * The SpannableString is kept by reference, so spans added to it later show up here.
	 */
	public SpannableString getCustomLabelStatus() {
		return mCustomLabelStatus;
	}

	/**
	 * copy() hands this same object on, so after apply() the editor's working copy and the
	 * original share it.
	 */
	void setCustomLabelStatus(SpannableString customLabelStatus) {
		mCustomLabelStatus = customLabelStatus;
	}

	public Float getCustomStatusPositionMultiplier() {
		return mCustomStatusPositionMultiplier;
	}

	void setCustomStatusPositionMultiplier(@FloatRange(from = 0.0) Float customStatusPositionMultiplier) {
		mCustomStatusPositionMultiplier = customStatusPositionMultiplier;
	}

	/**
	 * Named for a vertical position but backed by mCameraFramePositionMultiplier, which has no
	 * default and reads null until set.
	 */
	public Float getCameraFrameVerticalPositionMultiplier() {
		return mCameraFramePositionMultiplier;
	}

	void setCameraFrameVerticalPositionMultiplier(@FloatRange(from = 0.0) Float cameraFramePositionMultiplier) {
		mCameraFramePositionMultiplier = cameraFramePositionMultiplier;
	}

	public Float getCameraFrameLandscapeAspectRatio() {
		return mCameraFrameLandscapeAspectRatio;
	}

	void setCameraFrameLandscapeAspectRatio(@FloatRange(from = 0.0) Float cameraFrameLandscapeAspectRatio) {
		mCameraFrameLandscapeAspectRatio = cameraFrameLandscapeAspectRatio;
	}

	public Float getCameraFramePortraitAspectRatio() {
		return mCameraFramePortraitAspectRatio;
	}

	void setCameraFramePortraitAspectRatio(@FloatRange(from = 0.0) Float cameraFramePortraitAspectRatio) {
		mCameraFramePortraitAspectRatio = cameraFramePortraitAspectRatio;
	}

	public Float getCameraFrameCornerRadius() {
		return mCameraFrameCornerRadius;
	}

	/**
	 * Starts at 10. The annotation sets a lower bound only, so no upper limit is documented.
	 */
	void setCameraFrameCornerRadius(@FloatRange(from = 0.0) Float cameraFrameCornerRadius) {
		mCameraFrameCornerRadius = cameraFrameCornerRadius;
	}

	public Paint.Cap getCameraFrameLineCap() {
		return cameraFrameLineCap;
	}

	/**
	 * Null replaces the ROUND default just like any other value.
	 */
	void setCameraFrameLineCap(Paint.Cap cameraFrameLineCap) {
		this.cameraFrameLineCap = cameraFrameLineCap;
	}

	/**
	 * The getter and setter names drop "Button" from the field name, and the editor's matching
	 * method is setTorchImageOn.
	 */
	public Drawable getTorchImageOnDrawable() {
		return torchButtonOnImageDrawable;
	}

	void setTorchImageOnDrawable(Drawable torchButtonOnImageDrawable) {
		this.torchButtonOnImageDrawable = torchButtonOnImageDrawable;
	}

	public Drawable getTorchImageOffDrawable() {
		return torchButtonOffImageDrawable;
	}

	void setTorchImageOffDrawable(Drawable torchButtonOffImageDrawable) {
		this.torchButtonOffImageDrawable = torchButtonOffImageDrawable;
	}

	public Drawable getCloseButtonDrawable() {
		return closeButtonDrawable;
	}

	void setCloseButtonDrawable(Drawable closeButtonDrawable) {
		this.closeButtonDrawable = closeButtonDrawable;
	}

	public Drawable getCaptureButtonDrawable() {
		return captureButtonImageDrawable;
	}

	void setCaptureButtonDrawable(Drawable captureButtonImageDrawable) {
		this.captureButtonImageDrawable = captureButtonImageDrawable;
	}

	public Drawable getChangeFrameCollapseButtonDrawable() {
		return changeFrameButtonCollapseImageDrawable;
	}

	void setChangeFrameCollapseButtonDrawable(Drawable changeFrameButtonCollapseImageDrawable) {
		this.changeFrameButtonCollapseImageDrawable = changeFrameButtonCollapseImageDrawable;
	}

	public Drawable getChangeFrameExpandButtonDrawable() {
		return changeFrameButtonExpandImageDrawable;
	}

	void setChangeFrameExpandButtonDrawable(Drawable changeFrameButtonExpandImageDrawable) {
		this.changeFrameButtonExpandImageDrawable = changeFrameButtonExpandImageDrawable;
	}

	public Drawable getCameraSwitchButtonDrawable() {
		return cameraSwitchButtonImage;
	}

	void setCameraSwitchButtonDrawable(Drawable cameraSwitchButtonImage) {
		this.cameraSwitchButtonImage = cameraSwitchButtonImage;
	}

	/**
	 * Each call creates a fresh editor holding its own snapshot. Two editors taken from one
	 * instance do not see each other's pending changes, and whichever applies last overwrites
	 * every field the other wrote.
	 */
	public CustomizationEditor edit() {
		return new CustomizationEditor(this);
	}

	/**
	 * Collects changes in a working copy so that the original stays untouched until apply(). Each
	 * setter returns this, so calls can be chained before one apply().
	 */
	public static class CustomizationEditor {
		/**
		 * The live instance that apply() writes into.
		 */
		private ParamsCustomization customizationInstance;
		/**
		 * The working copy every editor setter writes into. It is never cleared, so it keeps the
		 * accumulated changes across repeated apply() calls.
		 */
		private ParamsCustomization tempCustomization;
		CustomizationEditor(ParamsCustomization customizationInstance) {
			this.customizationInstance = customizationInstance;
			// A new instance is needed because copy() writes into an existing object. Its
			// constructor defaults are discarded at once by the copy on the next line.
			tempCustomization = new ParamsCustomization();
			// Arguments run destination first and source second: this call fills the working copy
			// from the live instance.
			copy(tempCustomization, this.customizationInstance);
		}

		/**
		 * Like each setter below, this only changes the working copy. The live instance keeps its
		 * old value until apply().
		 */
		public CustomizationEditor setCameraFrameLineCap(Paint.Cap cameraFrameLineCap) {
			tempCustomization.setCameraFrameLineCap(cameraFrameLineCap);
			return this;
		}

		public CustomizationEditor setCameraFrameCornerRadius(Float cameraFrameCornerRadius) {
			tempCustomization.setCameraFrameCornerRadius(cameraFrameCornerRadius);
			return this;
		}

		public CustomizationEditor setCameraFramePortraitAspectRatio(Float cameraFramePortraitAspectRatio) {
			tempCustomization.setCameraFramePortraitAspectRatio(cameraFramePortraitAspectRatio);
			return this;
		}

		public CustomizationEditor setCameraFrameLandscapeAspectRatio(Float cameraFrameLandscapeAspectRatio) {
			tempCustomization.setCameraFrameLandscapeAspectRatio(cameraFrameLandscapeAspectRatio);
			return this;
		}

		/**
		 * The range annotation is repeated on this method, so lint can check callers of the editor
		 * as well as callers of the inner setter.
		 */
		public CustomizationEditor setCameraFrameVerticalPositionMultiplier(@FloatRange(from = 0.0) Float cameraFrameVerticalPositionMultiplier) {
			tempCustomization.setCameraFrameVerticalPositionMultiplier(cameraFrameVerticalPositionMultiplier);
			return this;
		}

		public CustomizationEditor setCustomStatusPositionMultiplier(@FloatRange(from = 0.0) Float customStatusPositionMultiplier) {
			tempCustomization.setCustomStatusPositionMultiplier(customStatusPositionMultiplier);
			return this;
		}

		public CustomizationEditor setCustomLabelStatus(SpannableString customLabelStatus) {
			tempCustomization.setCustomLabelStatus(customLabelStatus);
			return this;
		}

		/**
		 * Example: the instance holds 0.3, edit() snapshots 0.3, and this call sets the working
		 * copy to 0.5. getBackgroundMaskAlpha() on the instance still returns 0.3 until apply()
		 * copies 0.5 across.
		 */
		public CustomizationEditor setBackgroundMaskAlpha(@FloatRange(from = 0.0, to = 1.0) Float cameraBackgroundMaskAlpha) {
			tempCustomization.setBackgroundMaskAlpha(cameraBackgroundMaskAlpha);
			return this;
		}

		public CustomizationEditor setBorderBackgroundImage(Drawable borderBackgroundImage) {
			tempCustomization.setBorderBackgroundImage(borderBackgroundImage);
			return this;
		}

		public CustomizationEditor setCameraFrameOffsetWidth(@IntRange(from = 0) Integer cameraFrameOffsetWidth) {
			tempCustomization.setCameraFrameOffsetWidth(cameraFrameOffsetWidth);
			return this;
		}

		public CustomizationEditor setResultStatusPositionMultiplier( @FloatRange(from = 0.0) Float resultStatusPositionMultiplier ) {
			// Assigns the field directly rather than through setResultStatusPositionMultiplier.
			// Both paths only store the value, so the result is the same.
			tempCustomization.mResultStatusPositionMultiplier = resultStatusPositionMultiplier;
			return this;
		}

		public CustomizationEditor setStatusPositionMultiplier(@FloatRange(from = 0.0) Float statusPositionMultiplier) {
			tempCustomization.setStatusPositionMultiplier(statusPositionMultiplier);
			return this;
		}

		public CustomizationEditor setMultipageAnimationBackImageMatrix(Matrix multipageAnimationBackImageMatrix) {
			tempCustomization.setMultipageAnimationBackImageMatrix(multipageAnimationBackImageMatrix);
			return this;
		}

		public CustomizationEditor setMultipageAnimationBackImageScaleType(ImageView.ScaleType multipageAnimationBackImageScaleType) {
			tempCustomization.setMultipageAnimationBackImageScaleType(multipageAnimationBackImageScaleType);
			return this;
		}

		public CustomizationEditor setHelpAnimationImageMatrix(Matrix helpAnimationImageMatrix) {
			tempCustomization.setHelpAnimationImageMatrix(helpAnimationImageMatrix);
			return this;
		}

		/**
		 * Back and front multipage images each come with separate scale-type and matrix setters,
		 * and all three values travel through copy() independently.
		 */
		public CustomizationEditor setMultipageAnimationBackImage(Drawable multipageAnimationBackImage) {
			tempCustomization.setMultipageAnimationBackImage(multipageAnimationBackImage);
			return this;
		}

		public CustomizationEditor setMultipageAnimationFrontImageMatrix(Matrix multipageAnimationFrontImageMatrix) {
			tempCustomization.setMultipageAnimationFrontImageMatrix(multipageAnimationFrontImageMatrix);
			return this;
		}

		public CustomizationEditor setHelpAnimationImageScaleType(ImageView.ScaleType helpAnimationImageScaleType) {
			tempCustomization.setHelpAnimationImageScaleType(helpAnimationImageScaleType);
			return this;
		}

		public CustomizationEditor setMultipageAnimationFrontImageScaleType(ImageView.ScaleType multipageAnimationFrontImageScaleType) {
			tempCustomization.setMultipageAnimationFrontImageScaleType(multipageAnimationFrontImageScaleType);
			return this;
		}

		public CustomizationEditor setMultipageAnimationFrontImage(Drawable multipageAnimationFrontImage) {
			tempCustomization.setMultipageAnimationFrontImage(multipageAnimationFrontImage);
			return this;
		}

		/**
		 * Forwards to setHelpAnimationImageDrawable, the name the getter side uses.
		 */
		public CustomizationEditor setHelpAnimationImage(Drawable helpAnimationImage) {
			tempCustomization.setHelpAnimationImageDrawable(helpAnimationImage);
			return this;
		}

		public CustomizationEditor setShowBackgroundMask(boolean showBackgroundMask) {
			tempCustomization.setShowBackgroundMask(showBackgroundMask);
			return this;
		}

		public CustomizationEditor setShowNextPageAnimation(boolean showNextPageAnimation) {
			tempCustomization.setShowNextPageAnimation(showNextPageAnimation);
			return this;
		}

		public CustomizationEditor setActivityIndicatorColor(String activityIndicatorColor) {
			tempCustomization.setActivityIndicatorColor(activityIndicatorColor);
			return this;
		}

		public CustomizationEditor setTintColor(String tintColor) {
			tempCustomization.setTintColor(tintColor);
			return this;
		}

		public CustomizationEditor setMultipageButtonBackgroundColor(String multipageButtonBackgroundColor) {
			tempCustomization.setMultipageButtonBackgroundColor(multipageButtonBackgroundColor);
			return this;
		}

		public CustomizationEditor setResultStatusBackgroundColor(String resultStatusBackgroundColor) {
			tempCustomization.setResultStatusBackgroundColor(resultStatusBackgroundColor);
			return this;
		}

		public CustomizationEditor setResultStatusTextColor(String resultStatusTextColor) {
			tempCustomization.setResultStatusTextColor(resultStatusTextColor);
			return this;
		}

		public CustomizationEditor setResultStatusTextSize(@IntRange(from = 8, to = 24) Integer resultStatusTextSize) {
			tempCustomization.setResultStatusTextSize(resultStatusTextSize);
			return this;
		}

		public CustomizationEditor setResultStatusTextFont(Typeface resultStatusTextFont) {
			tempCustomization.setResultStatusTextFont(resultStatusTextFont);
			return this;
		}

		/**
		 * The 5 to 100 range noted on the inner setter is not declared on this method, and no
		 * run-time check exists either.
		 */
		public CustomizationEditor setCameraFrameLineLength(Integer cameraFrameLineLength) {
			tempCustomization.setCameraFrameLineLength(cameraFrameLineLength);
			return this;
		}

		/**
		 * The value goes straight into the working copy, so null here replaces the default 0 once
		 * applied.
		 */
		public CustomizationEditor setCameraFrameShapeType(Integer cameraFrameShapeType) {
			tempCustomization.setCameraFrameShapeType(cameraFrameShapeType);
			return this;
		}

		public CustomizationEditor setStatusTextColor(String statusTextColor) {
			tempCustomization.setStatusTextColor(statusTextColor);
			return this;
		}

		public CustomizationEditor setStatusTextSize(@IntRange(from = 8, to = 24) Integer statusTextSize) {
			tempCustomization.setStatusTextSize(statusTextSize);
			return this;
		}

		public CustomizationEditor setStatusTextFont(Typeface statusTextFont) {
			tempCustomization.setStatusTextFont(statusTextFont);
			return this;
		}

		public CustomizationEditor setCameraFrameActiveColor(String cameraFrameActiveColor) {
			tempCustomization.setCameraFrameActiveColor(cameraFrameActiveColor);
			return this;
		}

		public CustomizationEditor setCameraFrameDefaultColor(String cameraFrameDefaultColor) {
			tempCustomization.setCameraFrameDefaultColor(cameraFrameDefaultColor);
			return this;
		}

		/**
		 * No range annotation here, although the inner setter documents 0 to 25.
		 */
		public CustomizationEditor setCameraFrameBorderWidth(Integer cameraFrameBorderWidth) {
			tempCustomization.setCameraFrameBorderWidth(cameraFrameBorderWidth);
			return this;
		}

		/**
		 * The help animation starts off (false), so this is the call that turns it on.
		 */
		public CustomizationEditor setShowHelpAnimation(boolean showHelpAnimation) {
			tempCustomization.setShowHelpAnimation(showHelpAnimation);
			return this;
		}

		public CustomizationEditor setShowResultStatusMessages(boolean showResultStatusMessages) {
			tempCustomization.setShowResultStatusMessages(showResultStatusMessages);
			return this;
		}

		public CustomizationEditor setShowStatusMessages(boolean showStatusMessages) {
			tempCustomization.setShowStatusMessages(showStatusMessages);
			return this;
		}

		/**
		 * Stored as a plain String. Null clears a previously applied result status on the next
		 * apply().
		 */
		public CustomizationEditor setResultStatus(String resultStatus) {
			tempCustomization.setResultStatus(resultStatus);
			return this;
		}

		/**
		 * Status text set here is independent of the SpannableString given to
		 * setCustomLabelStatus. Both are carried by copy().
		 */
		public CustomizationEditor setStatus(String status) {
			tempCustomization.setStatus(status);
			return this;
		}

		/**
		 * The on and off torch images are stored separately, and setting one leaves the other
		 * unchanged.
		 */
		public CustomizationEditor setTorchImageOn( Drawable torchImageOn ) {
			tempCustomization.setTorchImageOnDrawable(torchImageOn);
			return this;
		}

		public CustomizationEditor setTorchImageOff( Drawable torchImageOff ) {
			tempCustomization.setTorchImageOffDrawable(torchImageOff);
			return this;
		}

		/**
		 * Like each button image below, the drawable is passed by reference and ends up shared
		 * with the live instance after apply().
		 */
		public CustomizationEditor setCloseButtonImage(Drawable closeButtonImage) {
			tempCustomization.setCloseButtonDrawable(closeButtonImage);
			return this;
		}

		public CustomizationEditor setCaptureButtonImage(Drawable captureButtonImage) {
			tempCustomization.setCaptureButtonDrawable(captureButtonImage);
			return this;
		}

		public CustomizationEditor setChangeFrameCollapseButtonImage(Drawable changeFrameCollapseButtonImage) {
			tempCustomization.setChangeFrameCollapseButtonDrawable(changeFrameCollapseButtonImage);
			return this;
		}

		public CustomizationEditor setChangeFrameExpandButtonImage(Drawable changeFrameExpandButtonImage) {
			tempCustomization.setChangeFrameExpandButtonDrawable(changeFrameExpandButtonImage);
			return this;
		}

		public CustomizationEditor setCameraSwitchButtonImage(Drawable cameraSwitchButtonImage) {
			tempCustomization.setCameraSwitchButtonDrawable(cameraSwitchButtonImage);
			return this;
		}

		/**
		 * Overwrites every field of the live instance with the working copy, including fields this
		 * editor never touched. Changes made to the instance after edit() (for example by another
		 * editor's apply) are therefore replaced by this editor's snapshot. The editor stays
		 * usable afterwards, and a second apply() copies again.
		 */
		public void apply() {
			copy(customizationInstance, tempCustomization);
		}

		/**
		 * Values are stored by apply() before anything else, so readers of the instance see the
		 * new settings whether or not the broadcast goes out.
		 */
		public void applyImmediately( @NonNull Context context ){
			apply();
			// The intent carries only an action and no extras, so any receiver registered for
			// "customizeActivity" has to read the new values back from the instance through its
			// getters.
			Intent intent = new Intent("customizeActivity");
			// When context is null the broadcast is skipped, but the apply() above has already
			// stored the values.
			if( context != null ){
				context.sendBroadcast(intent);
			}
		}

		/**
		 * Copies field by field through getters and setters, destination first and source second.
		 * Every field of the class is listed here. A field added to the class but left out of this
		 * method would have editor changes silently dropped on apply(), and would read as its
		 * constructor default in every new working copy.
		 */
		private static void copy(ParamsCustomization destinationCustomization, ParamsCustomization srcCustomization) {
			// Reference copy: the SpannableString object itself is shared, not duplicated.
			destinationCustomization.setCustomLabelStatus(srcCustomization.getCustomLabelStatus());
			destinationCustomization.setActivityIndicatorColor(srcCustomization.getActivityIndicatorColor());
			destinationCustomization.setBackgroundMaskAlpha(srcCustomization.getBackgroundMaskAlpha());
			destinationCustomization.setBorderBackgroundImage(srcCustomization.getBorderBackgroundImage());
			destinationCustomization.setCameraFrameActiveColor(srcCustomization.getCameraFrameActiveColor());
			destinationCustomization.setCameraFrameBorderWidth(srcCustomization.getCameraFrameBorderWidth());
			destinationCustomization.setCameraFrameCornerRadius(srcCustomization.getCameraFrameCornerRadius());
			destinationCustomization.setCameraFrameDefaultColor(srcCustomization.getCameraFrameDefaultColor());
			destinationCustomization.setCameraFrameLandscapeAspectRatio(srcCustomization.getCameraFrameLandscapeAspectRatio());
			destinationCustomization.setCameraFrameLineCap(srcCustomization.getCameraFrameLineCap());
			destinationCustomization.setCameraFrameLineLength(srcCustomization.getCameraFrameLineLength());
			destinationCustomization.setCameraFramePortraitAspectRatio(srcCustomization.getCameraFramePortraitAspectRatio());
			destinationCustomization.setCameraFrameShapeType(srcCustomization.getCameraFrameShapeType());
			destinationCustomization.setCameraFrameVerticalPositionMultiplier(srcCustomization.getCameraFrameVerticalPositionMultiplier());
			destinationCustomization.setCameraFrameOffsetWidth(srcCustomization.getCameraFrameOffsetWidth());
			destinationCustomization.setCustomStatusPositionMultiplier(srcCustomization.getCustomStatusPositionMultiplier());
			destinationCustomization.setHelpAnimationImageDrawable(srcCustomization.getHelpAnimationImageDrawable());
			destinationCustomization.setHelpAnimationImageMatrix(srcCustomization.getHelpAnimationImageMatrix());
			destinationCustomization.setHelpAnimationImageScaleType(srcCustomization.getHelpAnimationImageScaleType());
			destinationCustomization.setMultipageAnimationBackImage(srcCustomization.getMultipageAnimationBackImage());
			destinationCustomization.setMultipageAnimationBackImageMatrix(srcCustomization.getMultipageAnimationBackImageMatrix());
			destinationCustomization.setMultipageAnimationBackImageScaleType(srcCustomization.getMultipageAnimationBackImageScaleType());
			destinationCustomization.setMultipageAnimationFrontImage(srcCustomization.getMultipageAnimationFrontImage());
			destinationCustomization.setMultipageAnimationFrontImageMatrix(srcCustomization.getMultipageAnimationFrontImageMatrix());
			destinationCustomization.setMultipageAnimationFrontImageScaleType(srcCustomization.getMultipageAnimationFrontImageScaleType());
			destinationCustomization.setMultipageButtonBackgroundColor(srcCustomization.getMultipageButtonBackgroundColor());
			destinationCustomization.setResultStatus(srcCustomization.getResultStatus());
			destinationCustomization.setResultStatusBackgroundColor(srcCustomization.getResultStatusBackgroundColor());
			// Boolean flags copy by value. Unlike the boxed fields, they can never be null.
			destinationCustomization.setShowResultStatusMessages(srcCustomization.isShowResultStatusMessages());
			destinationCustomization.setResultStatusPositionMultiplier(srcCustomization.getResultStatusPositionMultiplier());
			destinationCustomization.setResultStatusTextColor(srcCustomization.getResultStatusTextColor());
			destinationCustomization.setResultStatusTextFont(srcCustomization.getResultStatusTextFont());
			destinationCustomization.setResultStatusTextSize(srcCustomization.getResultStatusTextSize());
			destinationCustomization.setStatus(srcCustomization.getStatus());

			// These four flags carry the constructor's true and false defaults forward unless an
			// editor changed them.
			destinationCustomization.setShowBackgroundMask(srcCustomization.isShowBackgroundMask());
			destinationCustomization.setShowHelpAnimation(srcCustomization.isShowHelpAnimation());
			destinationCustomization.setShowNextPageAnimation(srcCustomization.isShowNextPageAnimation());
			destinationCustomization.setShowStatusMessages(srcCustomization.isShowStatusMessages());
			destinationCustomization.setStatusPositionMultiplier(srcCustomization.getStatusPositionMultiplier());
			destinationCustomization.setStatusTextColor(srcCustomization.getStatusTextColor());
			destinationCustomization.setStatusTextFont(srcCustomization.getStatusTextFont());
			destinationCustomization.setStatusTextSize(srcCustomization.getStatusTextSize());
			destinationCustomization.setTintColor(srcCustomization.getTintColor());

			// The button drawables copy as references, so both objects end up holding the same
			// Drawable instances.
			destinationCustomization.setTorchImageOnDrawable(srcCustomization.getTorchImageOnDrawable());
			destinationCustomization.setTorchImageOffDrawable(srcCustomization.getTorchImageOffDrawable());
			destinationCustomization.setCloseButtonDrawable(srcCustomization.getCloseButtonDrawable());
			destinationCustomization.setCaptureButtonDrawable(srcCustomization.getCaptureButtonDrawable());
			destinationCustomization.setChangeFrameCollapseButtonDrawable(srcCustomization.getChangeFrameCollapseButtonDrawable());
			destinationCustomization.setChangeFrameExpandButtonDrawable(srcCustomization.getChangeFrameExpandButtonDrawable());
			destinationCustomization.setCameraSwitchButtonDrawable(srcCustomization.getCameraSwitchButtonDrawable());
		}
	}
}
