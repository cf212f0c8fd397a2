/*
 * Mutable holder of the options passed when the map screen is opened. Each setter returns the same
 * object so calls can be chained, for example new
 * IntentData().setProjectSource(source).setNeedDrawFeature(true). Unset options stay null or
 * false, and the legend layer list starts empty.
 */
package com.zenvozo.cm_map;

import com.zenvozo.cm_basic.LegendLayerImpl;
import com.zenvozo.cmprj.ProjectSource;
import com.zenvozo.cmstandard_creation_info.FeatureCreation;

import java.util.ArrayList;
import java.util.List;

public class IntentData
{
    private FeatureCreation.InitData featureCreationData;
    private boolean                  isNeedDrawFeature;
    private boolean                  isTrackRestoreActivity;
    /**
     * Holds the flag given to setIsFromAddMode and read back by getIsFromAddMode.
     */
    private boolean                  isFromAddMode;
    private ProjectSource            projectSource;
    /**
     * Starts as an empty list so getLegendLayers returns a list unless null is passed to
     * setLegendLayers.
     */
    private List<LegendLayerImpl>    legendLayers = new ArrayList<>();
        
    
    public IntentData setFeatureCreationData(FeatureCreation.InitData featureCreationData) {
        this.featureCreationData = featureCreationData;
        return this;        
    }

    public IntentData setProjectSource(ProjectSource projectSource) {
        this.projectSource = projectSource;
        return this;
    }

    public IntentData setNeedDrawFeature(boolean needDrawFeature) {
        this.isNeedDrawFeature = needDrawFeature;
        return this;
    }

    public IntentData setLegendLayers(List<LegendLayerImpl> legendLayers) {
        // Stores the given list itself, so later changes the caller makes to it are seen through
        // getLegendLayers.
        this.legendLayers = legendLayers;
        return this;
    }

    public IntentData setTrackRestoreActivity(boolean isTrackRestoreActivity) {
        this.isTrackRestoreActivity = isTrackRestoreActivity;
        return this;
    }
    
    public boolean isTrackRestoreActivity() {
        return isTrackRestoreActivity;
    }
    
    public IntentData setIsFromAddMode(boolean isFromAddMode) {
        this.isFromAddMode = isFromAddMode;
        return this;
    }
    
    public boolean getIsFromAddMode() {
        return isFromAddMode;
    }
    
    public ProjectSource getProjectSource() {
        return projectSource;
    }
    
    /**
     * Параметр определяет, следует ли рисовать геометрическое построение
     * @return true, если необходимо построение геометрии, иначе false
     */
    public boolean isNeedDrawFeature() {
        return isNeedDrawFeature;
    }
    
    public FeatureCreation.InitData getFeatureCreationData() {
        return featureCreationData;
    }
    
    public List<LegendLayerImpl> getLegendLayers() {
        return legendLayers;
    }
}
