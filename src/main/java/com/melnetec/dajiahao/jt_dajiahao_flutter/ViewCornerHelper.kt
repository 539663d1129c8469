/*
 * Rounds a view's corners, on all sides or on one side only, by installing an outline provider and
 * clipping the view to it.
 */
package com.melnetec.dajiahao.jt_dajiahao_flutter

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider

/**
 * View圆角设置
 */
object ViewCornerHelper {

    /**
     * @param owner 设置圆角的View
     * @param radius 圆角大小
     * @param radiusSide 圆角所在的边（RADIUS_ALL 为全部）
     * @param half 圆角为View高度一半
     */
    fun setViewOutline(
        owner: View?,
        radius: Int,
        radiusSide: Int,
        half: Boolean = false
    ) {
        owner ?: return
        // The provider is set inside post, so the corner setup runs later on the view's message
        // queue rather than during this call.
        owner.post {
            var newRadius = radius
            owner.outlineProvider = object : ViewOutlineProvider() {
                override fun getOutline(view: View, outline: Outline) {
                    val width = view.width
                    val height = view.height
                    // Until layout gives the view a size, the outline is left unset.
                    if (width == 0 || height == 0) {
                        return
                    }

                    if (half) {
                        // With half, a height of 40 gives a radius of 20, a pill shape.
                        newRadius = view.height / 2
                    }
                    // One side is rounded by pushing the opposite edge out by the radius, so those
                    // corners fall outside the view and are clipped away; RADIUS_LEFT on a
                    // 100-wide view with radius 10 yields a rect from 0 to 110.
                    if (radiusSide != RADIUS_ALL) {
                        var left = 0
                        var top = 0
                        var right = width
                        var bottom = height
                        when (radiusSide) {
                            RADIUS_LEFT -> {
                                right = width + newRadius
                            }

                            RADIUS_TOP -> {
                                bottom = height + newRadius
                            }

                            RADIUS_RIGHT -> {
                                left = 0 - newRadius
                            }

                            RADIUS_BOTTOM -> {
                                top = 0 - newRadius
                            }
                        }
                        outline.setRoundRect(left, top, right, bottom, newRadius.toFloat())
                    } else {
                        // RADIUS_ALL with a radius of zero or less gives a plain rectangle.
                        if (newRadius <= 0) {
                            outline.setRect(0, 0, width, height)
                        } else {
                            outline.setRoundRect(0, 0, width, height, newRadius.toFloat())
                        }
                    }
                }
            }

            // Clipping is turned on only for a positive newRadius as read at this point.
            owner.clipToOutline = newRadius > 0
            owner.invalidate()
        }
    }

    /**
     * Values for radiusSide; any other value keeps the full bounds and rounds all four corners.
     */
    const val RADIUS_ALL = 0
    const val RADIUS_LEFT = 1
    const val RADIUS_TOP = 2
    const val RADIUS_RIGHT = 3
    const val RADIUS_BOTTOM = 4
}
