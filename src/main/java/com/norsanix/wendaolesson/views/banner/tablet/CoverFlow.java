package com.norsanix.wendaolesson.views.banner.tablet;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;
import android.widget.SpinnerAdapter;

/**
 * CoverFlow
 */

public class CoverFlow extends Gallery {

    /**
     * Graphics Camera used for transforming the matrix of AdapterView children
     */
    private final Camera mCamera = new Camera();

    /**
     * The maximum angle the Child ImageView will be rotated by
     */
    private float mMaxRotation = 15;

    /**
     * In transformChild, depth runs from mRoomRear at zero rotation to mRoomRear + mRoomFront at
     * full rotation. A 6 degree child gets angle 0.4, so dZ = 80 and dX = ±128.
     */
    private float mRoomRear = -0f;
    private float mRoomFront = 200f;
    private float mTranslateX = 320;

    /**
     * Constructor
     */
    public CoverFlow(Context context) {

        super(context);

        /**
         * Set the static transformations to be enabled
         */
        this.setStaticTransformationsEnabled(true);
    }

    /**
     * Constructor
     */
    public CoverFlow(Context pContext, AttributeSet pAttrs,
                     int pDefStyle) {

        super(pContext, pAttrs, pDefStyle);

        // Set the static transformations to be enabled
        this.setStaticTransformationsEnabled(true);
    }

    /**
     * Constructor
     */
    public CoverFlow(Context pContext, AttributeSet pAttrs) {

        // Falls back to the platform gallery style, as Gallery itself does.
        this(pContext, pAttrs, android.R.attr.galleryStyle);
    }

    @Override
    public void setAdapter(SpinnerAdapter adapter) {

        super.setAdapter(adapter);
    }

    /**
     * Get the center of the specified view
     */
    private static int getCenterOfView(View view) {

        return view.getLeft() + view.getWidth() / 2;
    }

    /**
     * Transform the Image Bitmap by the Angle passed
     */
    @Override
    protected boolean getChildStaticTransformation(View child,
                                                   Transformation t) {

        // Children lying wholly outside the gallery get no transformation. Returning false tells
        // the gallery to draw them untouched.
        if (child.getLeft() > this.getWidth() || child.getRight() < 0) {
            return false;
        }
        boolean r = true;

        // Get the center of the coverflow
        int coveflowCenter = (this.getWidth() / 2);

        int childCenter = getCenterOfView(child);
        float childWidth = child.getWidth();
        float rotationAngle = 0;

        // Clear and set Transformation
        t.clear();
        // TYPE_MATRIX applies only the matrix, so the child's alpha is left unchanged.
        t.setTransformationType(Transformation.TYPE_MATRIX);


        // If the View is in the center, apply no rotation.
        if (childCenter == coveflowCenter) {

            transformChild(child, t, 0f);

        } else {

            /**
             * Rotation is proportional to the child's offset from the centre,
             * measured in child widths, truncated to whole degrees.
             */
            rotationAngle = (int) ((coveflowCenter - childCenter) / childWidth * mMaxRotation);

            /**
             * Now apply max rotation angle.
             */
            if (Math.abs(rotationAngle) > mMaxRotation) {
                // Offsets beyond one child width are clamped to plus or minus mMaxRotation.
                rotationAngle = (rotationAngle < 0) ? -mMaxRotation
                        : mMaxRotation;
            }

            transformChild(child, t, rotationAngle);
        }

        child.invalidate();

        return r;
    }

    /**
     * Moves the child sideways and back in proportion to its rotation, then turns it about the Y
     * axis. The shared camera is saved and restored, so each child starts from the same state.
     */
    private void transformChild(View child, Transformation t, float rotationAngle) {

        // Setup initial values
        mCamera.save();
        final Matrix imageMatrix = t.getMatrix();
        int imageHeight = child.getHeight();
        int imageWidth = child.getWidth();

        float absRot = Math.abs(rotationAngle);

        float angle = absRot / mMaxRotation;

        float dZ = mRoomRear + mRoomFront * angle;

        // A zero angle gives sign -1, but angle is then 0, so dX is still 0.
        int sign = rotationAngle > 0 ? 1 : -1;
        float dX = sign * mTranslateX  * angle;

        mCamera.translate(dX, 0, dZ);
        mCamera.rotateY(rotationAngle);

        // Apply the transformation
        mCamera.getMatrix(imageMatrix);
        // Shifting to the child's centre before the camera matrix, and back after it, makes the
        // rotation pivot about the centre rather than the top-left corner.
        imageMatrix.preTranslate(-imageWidth / 2f, -imageHeight / 2f);
        imageMatrix.postTranslate(imageWidth / 2f, imageHeight / 2f);
        mCamera.restore();
    }
}
