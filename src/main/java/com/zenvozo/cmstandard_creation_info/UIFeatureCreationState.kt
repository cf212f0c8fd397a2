/*
 * Carries the creation state and drawing type that featureInfoLayoutApply passes on to the
 * handler.
 */
package com.zenvozo.cmstandard_creation_info

import com.zenvozo.cm_feature_info.UIState

internal class UIFeatureCreationState(val type: FeatureCreation.UIState, val drawType: FeatureCreation.DrawingType): UIState
