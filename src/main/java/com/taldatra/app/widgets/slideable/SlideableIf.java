/*
 * Accessors for a view's horizontal position as a fraction of its width.
 */
package com.taldatra.app.widgets.slideable;

interface SlideableIf {

    float getXfraction();

    void setXfraction(float fraction);

}
