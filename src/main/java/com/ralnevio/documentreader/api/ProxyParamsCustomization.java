/*
 * Static helpers that turn the customization settings of the DocumentReader singleton into
 * concrete UI values such as colours, sizes, fonts, drawables, scale types and frame geometry.
 * Each one applies a fallback when the setting is absent or out of range. Colour getters share one
 * pattern: a null or empty string gives the default, a parsable string replaces it, and a parse
 * failure is logged and leaves the default in place. getTintColor is the default for the
 * result-status background, multipage button and activity indicator colours, so setting only a
 * tint recolours all three. Drawable getters load a built-in resource and let a configured
 * drawable override it.
 */
package com.ralnevio.documentreader.api;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.util.TypedValue;
import android.widget.ImageView;

import com.ralnevio.common.utils.RegulaLog;
import com.ralnevio.documentreader.api.results.DocumentReaderScenarioFull;

class ProxyParamsCustomization {
    @SuppressWarnings("SameReturnValue")
    static String getStatus() {
        return DocumentReader.Instance().customization().getStatus();
    }

    @SuppressWarnings("SameReturnValue")
    static String getResultStatus() {
        return DocumentReader.Instance().customization().getResultStatus();
    }

    @SuppressWarnings("SameReturnValue")
    static boolean isShowStatusMessages() {
        return DocumentReader.Instance().customization().isShowStatusMessages();
    }

    @SuppressWarnings("SimplifiableIfStatement")
    static boolean isShowResultStatusMessages() {
        return DocumentReader.Instance().customization().isShowResultStatusMessages();
    }

    @SuppressWarnings("SameReturnValue")
    static boolean isShowHelpAnimation() {
        return DocumentReader.Instance().customization().isShowHelpAnimation();
    }

    /**
     * A null value, or one outside (0, 25), falls back to the resource dimension, truncated to
     * whole pixels. A valid value is taken as dp and converted to pixels, so 4 at density 2.0
     * gives 8.
     */
    static int getCameraFrameBorderWidth(Context context) {
        int defaultStrokeWidth = (int) context.getResources().getDimension(R.dimen.reg_crop_frame_thickness);
        Integer value = DocumentReader.Instance().customization().getCameraFrameBorderWidth();
        if (value == null || value <= 0 || value >= 25) {
            return defaultStrokeWidth;
        }

        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics());
    }

    /**
     * Color.parseColor throws on a string it cannot parse. The catch logs the error and keeps the
     * white default, so a bad colour never reaches the caller.
     */
    static int getCameraFrameDefaultColor() {
        int defaultColor = Color.WHITE;
        String colorString = DocumentReader.Instance().customization().getCameraFrameDefaultColor();
        if (colorString == null || colorString.isEmpty()) {
            return defaultColor;
        }

        try {
            defaultColor = Color.parseColor(colorString);
        } catch (Exception e) {
            RegulaLog.d(e);
        }

        return defaultColor;
    }

    static int getCameraFrameActiveColor() {
        int activeColor = Color.GREEN;
        String colorString = DocumentReader.Instance().customization().getCameraFrameActiveColor();
        if (colorString == null || colorString.isEmpty()) {
            return activeColor;
        }

        try {
            activeColor = Color.parseColor(colorString);
        } catch (Exception e) {
            RegulaLog.d(e);
        }

        return activeColor;
    }

    /**
     * A null configured font means Typeface.DEFAULT is used.
     */
    static Typeface getStatusTextFont() {
        Typeface font = Typeface.DEFAULT;
        Typeface value = DocumentReader.Instance().customization().getStatusTextFont();
        if (value != null) {
            font = value;
        }

        return font;
    }

    /**
     * Only sizes from 8 to 24 inclusive are kept; null or anything else gives 14. For example, 24
     * stays 24 and 25 becomes 14. The getter is read up to four times, so the value is assumed not
     * to change between reads.
     */
    static int getStatusTextSize() {
        return (DocumentReader.Instance().customization().getStatusTextSize() == null || DocumentReader.Instance().customization().getStatusTextSize() < 8 ||
                DocumentReader.Instance().customization().getStatusTextSize() > 24) ? 14 : DocumentReader.Instance().customization().getStatusTextSize();
    }

    /**
     * Same parse-and-fallback pattern as the frame colours, with white as the default.
     */
    static int getStatusTextColor() {
        int defaultColor = Color.WHITE;
        String colorString = DocumentReader.Instance().customization().getStatusTextColor();
        if (colorString == null || colorString.isEmpty()) {
            return defaultColor;
        }

        try {
            defaultColor = Color.parseColor(colorString);
        } catch (Exception e) {
            RegulaLog.d(e);
        }

        return defaultColor;
    }

    /**
     * Only 0 and 1 are accepted; null or any other value gives 0.
     */
    static int getCameraFrameShapeType() {
        Integer value = DocumentReader.Instance().customization().getCameraFrameShapeType();
        return (value == null || value < 0 || value > 1) ? 0 : value;
    }

    /**
     * Values from 1 to 100 dp are kept, and null, 0, a negative or anything above 100 gives 25 dp.
     * The result is converted to pixels and truncated, so the default at density 3.0 is 75.
     */
    static int getCameraFrameLineLength(Context context) {
        Integer value = DocumentReader.Instance().customization().getCameraFrameLineLength();
        final int defaultLineLength = 25;

        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                (value == null || value <= 0 || value > 100) ? defaultLineLength : value,
                context.getResources().getDisplayMetrics());
    }

    /**
     * Falls back to Typeface.DEFAULT when no result-status font is configured.
     */
    static Typeface getResultStatusTextFont() {
        Typeface font = Typeface.DEFAULT;
        Typeface value = DocumentReader.Instance().customization().getResultStatusTextFont();
        if (value != null) {
            font = value;
        }

        return font;
    }

    /**
     * Same 8 to 24 clamp with a default of 14 as the status text size, applied to the
     * result-status setting.
     */
    static int getResultStatusTextSize() {
        return (DocumentReader.Instance().customization().getResultStatusTextSize() == null || DocumentReader.Instance().customization().getResultStatusTextSize() < 8 ||
                DocumentReader.Instance().customization().getResultStatusTextSize() > 24) ? 14 : DocumentReader.Instance().customization().getResultStatusTextSize();
    }

    /**
     * White is kept unless a parsable result-status colour string is configured.
     */
    static int getResultStatusTextColor() {
        int defaultColor = Color.WHITE;
        String colorString = DocumentReader.Instance().customization().getResultStatusTextColor();
        if (colorString == null || colorString.isEmpty()) {
            return defaultColor;
        }

        try {
            defaultColor = Color.parseColor(colorString);
        } catch (Exception e) {
            RegulaLog.d(e);
        }

        return defaultColor;
    }

    /**
     * The default comes from getTintColor, so an unset background follows the tint, whether that
     * is the configured tint or the bundled colour resource.
     */
    static int getResultStatusBackgroundColor(Context context) {
        int defaultColor = getTintColor(context);
        String colorString = DocumentReader.Instance().customization().getResultStatusBackgroundColor();
        if (colorString == null || colorString.isEmpty()) {
            return defaultColor;
        }

        try {
            defaultColor = Color.parseColor(colorString);
        } catch (Exception e) {
            RegulaLog.d(e);
        }

        return defaultColor;
    }

    /**
     * Also defaults to the tint colour when no button colour string is set or the string fails to
     * parse.
     */
    static int getMultipageButtonBackgroundColor(Context context) {
        int defaultColor = getTintColor(context);
        String colorString = DocumentReader.Instance().customization().getMultipageButtonBackgroundColor();
        if (colorString == null || colorString.isEmpty()) {
            return defaultColor;
        }

        try {
            defaultColor = Color.parseColor(colorString);
        } catch (Exception e) {
            RegulaLog.d(e);
        }

        return defaultColor;
    }

    /**
     * Base of the tint-derived defaults. The bundled colour resource is used unless a parsable
     * tint string is configured.
     */
    static int getTintColor(Context context) {
        int defaultColor = context.getResources().getColor(R.color.reg_purple);
        String colorString = DocumentReader.Instance().customization().getTintColor();
        if (colorString == null || colorString.isEmpty()) {
            return defaultColor;
        }

        try {
            defaultColor = Color.parseColor(colorString);
        } catch (Exception e) {
            RegulaLog.d(e);
        }

        return defaultColor;
    }

    /**
     * Follows the tint colour unless its own colour string parses.
     */
    static int getActivityIndicatorColor(Context context) {
        int defaultColor = getTintColor(context);
        String colorString = DocumentReader.Instance().customization().getActivityIndicatorColor();
        if (colorString == null || colorString.isEmpty()) {
            return defaultColor;
        }

        try {
            defaultColor = Color.parseColor(colorString);
        } catch (Exception e) {
            RegulaLog.d(e);
        }

        return defaultColor;
    }

    static boolean isShowNextPageAnimation() {
        return DocumentReader.Instance().customization().isShowNextPageAnimation();
    }

    @SuppressWarnings("SameReturnValue")
    static boolean isShowBackgroundMask() {
        return DocumentReader.Instance().customization().isShowBackgroundMask();
    }

    /**
     * For a scenario named "CreditCard" the bank-card image is loaded and tinted white with
     * SRC_ATOP; any other name gets the plain card image. A configured drawable replaces either
     * choice and is returned without the white filter. The built-in image is still loaded and, for
     * cards, tinted before being discarded.
     */
    static Drawable getHelpAnimationImage(Context context, DocumentReaderScenarioFull scenario) {
        Drawable image;
        if (scenario.name.equals("CreditCard")) {
            image = context.getResources().getDrawable(R.drawable.reg_capture_activity_bank_card_front);
            image.setColorFilter(context.getResources().getColor(android.R.color.white), PorterDuff.Mode.SRC_ATOP);
        } else {
            image = context.getResources().getDrawable(R.drawable.reg_capture_activity_card_front);
        }

        Drawable value = DocumentReader.Instance().customization().getHelpAnimationImageDrawable();
        if (value != null) {
            image = value;
        }

        return image;
    }

    /**
     * CENTER_INSIDE is used when no scale type is configured.
     */
    static ImageView.ScaleType getHelpAnimationImageScaleType() {
        ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER_INSIDE;
        ImageView.ScaleType value = DocumentReader.Instance().customization().getHelpAnimationImageScaleType();
        if (value != null) {
            scaleType = value;
        }

        return scaleType;
    }

    /**
     * Returned as configured, with no fallback matrix applied here.
     */
    static Matrix getHelpAnimationImageMatrix() {
        return DocumentReader.Instance().customization().getHelpAnimationImageMatrix();
    }

    /**
     * The bundled front-of-card image is used unless a custom front image is set.
     */
    static Drawable getMultipageAnimationFrontImage(Context context) {
        Drawable image = context.getResources().getDrawable(R.drawable.reg_capture_activity_card_front);
        Drawable value = DocumentReader.Instance().customization().getMultipageAnimationFrontImage();
        if (value != null) {
            image = value;
        }

        return image;
    }

    /**
     * Defaults to CENTER_INSIDE like the help-animation scale type.
     */
    static ImageView.ScaleType getMultipageAnimationFrontImageScaleType() {
        ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER_INSIDE;
        ImageView.ScaleType value = DocumentReader.Instance().customization().getMultipageAnimationFrontImageScaleType();
        if (value != null) {
            scaleType = value;
        }

        return scaleType;
    }

    static Matrix getMultipageAnimationFrontImageMatrix() {
        return DocumentReader.Instance().customization().getMultipageAnimationFrontImageMatrix();
    }

    /**
     * The back image uses the bundled back-of-card resource as its default.
     */
    static Drawable getMultipageAnimationBackImage(Context context) {
        Drawable image = context.getResources().getDrawable(R.drawable.reg_capture_activity_card_back);
        Drawable value = DocumentReader.Instance().customization().getMultipageAnimationBackImage();
        if (value != null) {
            image = value;
        }

        return image;
    }

    /**
     * A null configured value again means CENTER_INSIDE.
     */
    static ImageView.ScaleType getMultipageAnimationBackImageScaleType() {
        ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER_INSIDE;
        ImageView.ScaleType value = DocumentReader.Instance().customization().getMultipageAnimationBackImageScaleType();
        if (value != null) {
            scaleType = value;
        }

        return scaleType;
    }

    static Matrix getMultipageAnimationBackImageMatrix() {
        return DocumentReader.Instance().customization().getMultipageAnimationBackImageMatrix();
    }

    /**
     * Null or any negative value collapses to -1, so a configured -0.5 cannot be told apart from
     * unset; 0 and positive values pass through.
     */
    static double getStatusPositionMultiplier() {
        return DocumentReader.Instance().customization().getStatusPositionMultiplier() == null || DocumentReader.Instance().customization().getStatusPositionMultiplier() < 0 ?
                -1 : DocumentReader.Instance().customization().getStatusPositionMultiplier();
    }

    /**
     * Same rule as the status multiplier: null or negative gives -1.
     */
    static double getResultStatusPositionMultiplier() {
        return DocumentReader.Instance().customization().getResultStatusPositionMultiplier() == null || DocumentReader.Instance().customization().getResultStatusPositionMultiplier() < 0 ?
                -1 : DocumentReader.Instance().customization().getResultStatusPositionMultiplier();
    }

    /**
     * The default is a transparent drawable, so without a configured image the border background
     * draws nothing visible.
     */
    static Drawable getBorderBackgroundImage(Context context) {
        Drawable image = context.getResources().getDrawable(android.R.color.transparent);

        return DocumentReader.Instance().customization().getBorderBackgroundImage() != null ? DocumentReader.Instance().customization().getBorderBackgroundImage() : image;
    }

    /**
     * Alpha must lie in [0, 1]; null or out-of-range values give 0.3, so 1.5 becomes 0.3 and 0
     * stays 0.
     */
    static float getBackgroundMaskAlpha() {
        return DocumentReader.Instance().customization().getBackgroundMaskAlpha() == null || DocumentReader.Instance().customization().getBackgroundMaskAlpha() < 0 ||
                DocumentReader.Instance().customization().getBackgroundMaskAlpha() > 1 ? 0.3f : DocumentReader.Instance().customization().getBackgroundMaskAlpha();
    }

    /**
     * Null, zero and negative offsets all give 0.
     */
    static int getCameraFrameOffsetWidth() {
        return DocumentReader.Instance().customization().getCameraFrameOffsetWidth() == null || DocumentReader.Instance().customization().getCameraFrameOffsetWidth() <= 0 ?
                0 : DocumentReader.Instance().customization().getCameraFrameOffsetWidth();
    }

    static SpannableString getCustomLabelStatus() {
        return DocumentReader.Instance().customization().getCustomLabelStatus();
    }

    /**
     * Null or negative gives -1, matching the other status multipliers.
     */
    static double getCustomStatusPositionMultiplier() {
        return DocumentReader.Instance().customization().getCustomStatusPositionMultiplier() == null || DocumentReader.Instance().customization().getCustomStatusPositionMultiplier() < 0 ?
                -1 : DocumentReader.Instance().customization().getCustomStatusPositionMultiplier();
    }

    /**
     * Unlike the status multipliers, 0 is rejected here as well: null or any value of 0 or below
     * gives 1.
     */
    static double getCameraFrameVerticalPositionMultiplier() {
        return DocumentReader.Instance().customization().getCameraFrameVerticalPositionMultiplier() == null || DocumentReader.Instance().customization().getCameraFrameVerticalPositionMultiplier() <= 0 ?
                1 : DocumentReader.Instance().customization().getCameraFrameVerticalPositionMultiplier();
    }

    /**
     * Checks run in a fixed order. "max" gives 0, then a positive configured ratio, then the
     * double-page spread ratio when the document is fully visible, then 1.59 for "document", then
     * the scenario's landscape ratio if positive, else 1.59. For example, "id1" with no custom
     * ratio, not fully visible and a scenario landscape value of 0 returns 1.59.
     */
    static double getCameraFrameLandscapeAspectRatio(String cameraFrame, boolean isDocumentFullyVisible, DocumentReaderScenarioFull scenario) {
        if (cameraFrame.equals("max")) {
            return 0;
        }

        Float ratio = DocumentReader.Instance().customization().getCameraFrameLandscapeAspectRatio();
        if (ratio != null && ratio > 0) {
            return ratio;
        }

        if (isDocumentFullyVisible && scenario.frameKWHDoublePageSpreadLandscape > 0) {
            return scenario.frameKWHDoublePageSpreadLandscape;
        }

        if (cameraFrame.equals("document")) {
            return 1.59;
        }

        return scenario.frameKWHLandscape > 0 ? scenario.frameKWHLandscape : 1.59;
    }

    /**
     * Mirrors the landscape lookup with the portrait fields and 1.42 as the fixed value. For
     * example, "document" with no custom ratio and not fully visible returns 1.42 even if the
     * scenario has its own portrait ratio.
     */
    static double getCameraFramePortraitAspectRatio(String cameraFrame, boolean isDocumentFullyVisible, DocumentReaderScenarioFull scenario) {
        if (cameraFrame.equals("max")) {
            return 0;
        }

        Float ratio = DocumentReader.Instance().customization().getCameraFramePortraitAspectRatio();
        if (ratio != null && ratio > 0) {
            return ratio;
        }

        if (isDocumentFullyVisible && scenario.frameKWHDoublePageSpreadPortrait > 0) {
            return scenario.frameKWHDoublePageSpreadPortrait;
        }

        if (cameraFrame.equals("document")) {
            return 1.42;
        }

        return scenario.frameKWHPortrait > 0 ? scenario.frameKWHPortrait : 1.42;
    }

    /**
     * Only radii strictly between 0 and 100 are kept; null, 0 or 100 give 10.
     */
    static float getCameraFrameCornerRadius() {
        return DocumentReader.Instance().customization().getCameraFrameCornerRadius() != null
                && DocumentReader.Instance().customization().getCameraFrameCornerRadius() > 0
                && DocumentReader.Instance().customization().getCameraFrameCornerRadius() < 100 ?
                DocumentReader.Instance().customization().getCameraFrameCornerRadius() : 10;
    }

    /**
     * ROUND is the cap when none is configured.
     */
    static Paint.Cap getCameraFrameLineCap() {
        Paint.Cap cap = Paint.Cap.ROUND;
        Paint.Cap value = DocumentReader.Instance().customization().getCameraFrameLineCap();
        if (value != null) {
            cap = value;
        }

        return cap;
    }

    /**
     * The bundled image is loaded on every call even when a configured drawable is returned
     * instead, and the configured getter is read twice.
     */
    static Drawable getTorchImageOnDrawable(Context context) {
        Drawable image = context.getResources().getDrawable(R.drawable.reg_flash_on);

        return DocumentReader.Instance().customization().getTorchImageOnDrawable() != null ? DocumentReader.Instance().customization().getTorchImageOnDrawable() : image;
    }

    /**
     * Same override rule as the torch-on image, with the flash-off resource as default.
     */
    static Drawable getTorchImageOffDrawable(Context context) {
        Drawable image = context.getResources().getDrawable(R.drawable.reg_flash_off);

        return DocumentReader.Instance().customization().getTorchImageOffDrawable() != null ? DocumentReader.Instance().customization().getTorchImageOffDrawable() : image;
    }

    /**
     * The bundled close icon is returned unless a custom drawable is set.
     */
    static Drawable getCloseButtonDrawable(Context context) {
        Drawable image = context.getResources().getDrawable(R.drawable.reg_close);

        return DocumentReader.Instance().customization().getCloseButtonDrawable() != null ? DocumentReader.Instance().customization().getCloseButtonDrawable() : image;
    }

    /**
     * The bundled camera icon is the default for the capture button.
     */
    static Drawable getCaptureButtonDrawable(Context context) {
        Drawable image = context.getResources().getDrawable(R.drawable.reg_capture_activity_camera);

        return DocumentReader.Instance().customization().getCaptureButtonDrawable() != null ? DocumentReader.Instance().customization().getCaptureButtonDrawable() : image;
    }

    /**
     * The bundled collapse icon is used unless overridden.
     */
    static Drawable getChangeFrameCollapseButtonDrawable(Context context) {
        Drawable image = context.getResources().getDrawable(R.drawable.reg_collapse_frame);

        return DocumentReader.Instance().customization().getChangeFrameCollapseButtonDrawable() != null ? DocumentReader.Instance().customization().getChangeFrameCollapseButtonDrawable() : image;
    }

    /**
     * The bundled expand icon is used unless overridden.
     */
    static Drawable getChangeFrameExpandButtonDrawable(Context context) {
        Drawable image = context.getResources().getDrawable(R.drawable.reg_expand_frame);

        return DocumentReader.Instance().customization().getChangeFrameExpandButtonDrawable() != null ? DocumentReader.Instance().customization().getChangeFrameExpandButtonDrawable() : image;
    }

    /**
     * The bundled camera-swap icon is the fallback when no switch-button drawable is configured.
     */
    static Drawable getCameraSwitchButtonDrawable(Context context) {
        Drawable image = context.getResources().getDrawable(R.drawable.reg_camera_swap);

        return DocumentReader.Instance().customization().getCameraSwitchButtonDrawable() != null ? DocumentReader.Instance().customization().getCameraSwitchButtonDrawable() : image;
    }
}
