/*
 * Declares a callback receiving x, y and z float values through onRotate.
 */
package com.britelix.ucam_twz.photo;

interface OnRotateListener {
    void onRotate(float x, float y, float z);
}
