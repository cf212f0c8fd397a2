/*
 * Shows the details of one detected feature row inside a retained fragment and reacts to app-wide
 * notifications about that row. newInstance stores the row, click point, search flag, UI state and
 * coordinate-sharing input in fields. onAttach builds the share view and the info source from
 * these fields, and onCreateView inflates a layout chosen for the row. That layout's controller
 * supplies the feature-info input that later callbacks forward to. The notification subscription
 * lasts from onSetListeners until onDestroyView and hides the panel when the row's features or
 * source are removed.
 */
package com.zenvozo.cmstandard_feature_info;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenvozo.ade.core.dispose.DisposeHelper;
import com.zenvozo.broadcast.ACTION_INVALIDATE;
import com.zenvozo.broadcast.FEATURES_DID_REMOVE;
import com.zenvozo.broadcast.Notification;
import com.zenvozo.broadcast.NotificationCenter;
import com.zenvozo.broadcast.SOURCE_DID_REMOVE;
import com.zenvozo.carrymap.sdk.IObservable;
import com.zenvozo.carrymap.sdk.detected.DetectRow;
import com.zenvozo.carrymap.sdk.detected.Detectable;
import com.zenvozo.carrymap.sdk.geometry.GeoPoint;
import com.zenvozo.carrymap.sdk.geometry.Geometry;
import com.zenvozo.carrymap.sdk.gpkg.GPKGMapLayer;
import com.zenvozo.carrymap.sdk.map.layer.MapLayer;
import com.zenvozo.carrymap.sdk.view.identify.IdentifyView;
import com.zenvozo.cm_basic.BasicActivity;
import com.zenvozo.cm_basic.BasicFragment;
import com.zenvozo.cm_feature_info.FeatureInfo;
import com.zenvozo.cm_feature_info.IFeatureInfoInput;
import com.zenvozo.cm_feature_info.UIState;
import com.zenvozo.cm_row.StoreRow;
import com.zenvozo.cm_share.GPKGFeatureShareInteractor;
import com.zenvozo.cm_share.GPXFields;
import com.zenvozo.cm_share.IShareAccessory;
import com.zenvozo.cm_share.IShareInteractor;
import com.zenvozo.cm_share.IShareSource;
import com.zenvozo.cm_share.IShareView;
import com.zenvozo.cm_share.SharePresenter;
import com.zenvozo.cm_share.ShareView;
import com.zenvozo.cm_share_coordinates.IShareCoordinatesInput;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class InfoPanel extends BasicFragment<BasicActivity<?>> implements IContentFeatureNavigation, IShareAccessory {
    /**
     * Built in onAttach from the row, click point and search flag; null before the first attach.
     */
    private CarryMapSource infoSource;
    private UIState uiState;
    /**
     * The row this panel describes; a StoreRow marks a feature being created, which changes the
     * view getIdentifyView returns.
     */
    private DetectRow detectRow;
    private IShareView shareView;
    private IFeatureInfoInput featureInfoInput;
    private View contentListView;
    /**
     * These three views exist only between onCreateView and onDestroyView, and each stays null
     * when the chosen layout has no id for it.
     */
    private IdentifyView contentWebView;
    private View shortContentView;
    private IShareCoordinatesInput shareCoordinatesInput;
    /**
     * Non-null while subscribed; the null check in subscribe and the reset in onDestroyView keep
     * one subscription per view.
     */
    private IObservable.ISubscription notificationsSub;
    private boolean isFromSearch;
    private GeoPoint geoPointClick;

    /**
     * Fields are set directly rather than through a Bundle; onCreate's retained instance is what
     * keeps them across activity recreation.
     */
    public static InfoPanel newInstance(DetectRow detectRow,
                                        GeoPoint geoPointClick,
                                        boolean isFromSearch,
                                        UIState uiState,
                                        IShareCoordinatesInput shareCoordinatesInput) {
        final InfoPanel sheet = new InfoPanel();
        sheet.uiState = uiState;
        sheet.detectRow = detectRow;
        sheet.geoPointClick = geoPointClick;
        sheet.isFromSearch = isFromSearch;
        sheet.shareCoordinatesInput = shareCoordinatesInput;
        return sheet;
    }

    private boolean isFeatureCreation() {
        return this.detectRow instanceof StoreRow;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The share view is non-null only between onAttach and onDetach, so presentShare and
        // presentShareSource need the fragment attached.
        shareView = new ShareView((BasicActivity<?>) getCastActivity());

        ContentFeatureModel contentFeatureModel = new ContentFeatureModel(detectRow, this.geoPointClick, this.isFromSearch);
        infoSource = CarryMapSource.Companion.createSource(contentFeatureModel);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        shareView.detach();
        shareView = null;
    }

    public void presentShare(IShareInteractor shareInteractor) {
        shareView.onFinishInflate(new SharePresenter(shareInteractor));
    }

    /**
     * A null source is ignored and no share is shown.
     */
    public void presentShareSource(IShareSource source) {
        if (source == null) {
            return;
        }
        shareView.onFinishInflate(new SharePresenter(source));
    }

    public DetectRow getDetectRow() {
        return this.detectRow;
    }

    public CarryMapSource getInfoSource() {
        return this.infoSource;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Keeps this instance across configuration changes, so the fields set in newInstance
        // survive while the views are rebuilt.
        this.setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        // The layout comes from the row's layout ids, and its root view must implement
        // FeatureInfo.ILayout or the cast below fails.
        FeatureInfo.LayoutRIDs layoutRIDs = FeatureInfo.getLayoutCreator().getLayoutRids(detectRow);
        int layoutId = layoutRIDs.getLayoutId();
        View root = inflater.inflate(layoutId, container, false);
        FeatureInfo.ILayout infoFeatureLayout = (FeatureInfo.ILayout) root;
        infoFeatureLayout.featureInfoLayoutApply(this, uiState);
        // This handler receives the forwarded activity results, QR scans, geometry changes, resume
        // and destroy calls.
        featureInfoInput = infoFeatureLayout.getFeatureInfoLayoutController().getHandler();

        // Each id is optional; a null id leaves the matching view field null.
        Integer contentListId = layoutRIDs.getContentListId();
        Integer contentWebViewId = layoutRIDs.getContentWebViewId();
        Integer shortContentId = layoutRIDs.getShortContentId();

        if (contentListId != null) {
            this.contentListView = root.findViewById(contentListId);
        }

        if (contentWebViewId != null) {
            this.contentWebView = (IdentifyView) root.findViewById(contentWebViewId);
        }

        if (shortContentId != null) {
            this.shortContentView = root.findViewById(shortContentId);
        }

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    protected void onSetListeners() {
        super.onSetListeners();
        // The guard in subscribe makes repeated calls here harmless.
        this.subscribe();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void subscribe() {
        // Allows only one subscription at a time; onDestroyView clears this field so that a
        // rebuilt view subscribes again.
        if (this.notificationsSub == null) {
            this.notificationsSub = NotificationCenter.INSTANCE.subscribe(
                    new Class[]{
                            FEATURES_DID_REMOVE.class,
                            SOURCE_DID_REMOVE.class,
                            com.zenvozo.cm_feature_info.Notifications.QR_DID_RECEIVE.class
                    }, new Function1<Notification, Unit>() {
                        @Override
                        public Unit invoke(Notification notification) {
                            // Hides only when the removed ids include this row and the source
                            // matches. A detectable that is not a MapLayer is ignored.
                            if (notification instanceof FEATURES_DID_REMOVE) {
                                FEATURES_DID_REMOVE.Info info = ((FEATURES_DID_REMOVE) notification).getInfo();
                                if (detectRow.getDetectable() instanceof MapLayer
                                        && ((MapLayer) detectRow.getDetectable()).getSource().equals(info.getSource())
                                        && info.getOids().contains(detectRow.getOid())) {
                                    hide();
                                }
                            } else if (notification instanceof com.zenvozo.cm_feature_info.Notifications.QR_DID_RECEIVE) {
                                // QR results are handed to the feature-info input with their info
                                // unchanged.
                                com.zenvozo.cm_feature_info.Notifications.QR_DID_RECEIVE receive =
                                        (com.zenvozo.cm_feature_info.Notifications.QR_DID_RECEIVE) notification;
                                featureInfoInput.featureInfoInputOnQRDidReceive(receive.getInfo());
                            } else if (notification instanceof SOURCE_DID_REMOVE) {
                                // A removed source hides the panel when it equals the source of
                                // the row's map layer, whatever the feature ids are.
                                String s = ((SOURCE_DID_REMOVE) notification).getInfo();
                                if (detectRow.getDetectable() instanceof MapLayer
                                        && ((MapLayer) detectRow.getDetectable()).getSource().equals(s)) {
                                    hide();
                                }
                            }
                            // Function1 needs a Unit return, and null is returned in its place.
                            return null;
                        }
                    });
        }
    }

    private void hide() {
        // The activity is expected to implement FeatureInfo.IActivity; when the cast or the hide
        // call throws, the error is printed and the panel stays as it is.
        try {
            ((FeatureInfo.IActivity) getCastActivity()).getFeatureInfoPanelHelper().hide();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Expects the view to exist, since featureInfoInput is set in onCreateView and cleared in
        // onDestroyView.
        featureInfoInput.featureInfoInputOnActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void addFeatureHere() {
        // The click point is preferred and the row's label point is the fallback; with neither, no
        // notification is sent.
        GeoPoint geoPoint = this.geoPointClick;
        if (geoPoint == null && this.detectRow != null && detectRow.getLabelPoint() != null) {
            geoPoint = this.detectRow.getLabelPoint();
        }

        if (geoPoint == null) return;

        Notifications.ADD_OBJECT_HERE notification = new Notifications.ADD_OBJECT_HERE();
        notification.send(geoPoint);
    }

    @Override
    public void deleteFeature() {
        // Deleting is announced as an invalidate notification carrying the row's detectable, and
        // then the panel is hidden.
        ACTION_INVALIDATE notification = new ACTION_INVALIDATE();
        notification.send(new ACTION_INVALIDATE.Info(this.detectRow.getDetectable()));
        hide();
    }

    public void shareCoordinates(String caption, GeoPoint geoPoint) {
        // Does nothing when the panel was created without a coordinate-sharing input.
        if (shareCoordinatesInput != null) this.shareCoordinatesInput.shareCoordinatesOpenDialog(this, caption, geoPoint);
    }

    public void didSelectInPager() {
        // Selecting this page in a pager counts as a resume of the feature-info input; the call is
        // ignored while the view is absent.
        if (featureInfoInput != null) this.featureInfoInput.featureInfoInputOnResume();
    }

    @Override
    public GeoPoint getClickPoint() {
        return this.geoPointClick;
    }

    @Override
    public void onShareFeature(DetectRow detectRow) {
        // Uses the row passed in, not the panel's own row.
        Detectable detectable = detectRow.getDetectable();
        if (detectable == null) return;

        // Only GeoPackage map layers can be shared, and any other detectable is ignored; the share
        // covers the row's oid, with Description passed to GPXFields.
        if (detectable instanceof GPKGMapLayer) {
            IShareInteractor shareInteractor = new GPKGFeatureShareInteractor((GPKGMapLayer) detectable,
                    detectRow.getOid(),
                    new GPXFields("Description"));
            this.presentShare(shareInteractor);
        }
    }

    @Override
    public void onShowObjects() {
        logEvent("gpkg_prprt_obj_list");
        // Unlike addFeatureHere, this has no fallback to the label point: without a click point
        // nothing is sent, though the event is already logged.
        if (this.geoPointClick != null) {
            new com.zenvozo.cm_feature_info.Notifications.ACTION_SHOW_ALL_OBJECTS().send(this.geoPointClick);
        }
    }

    public View getIdentifyView() {
        // A feature being created always gets the list view; otherwise the web view is chosen only
        // when it exists and is visible. Either result may be null when the layout lacks that
        // view.
        if (this.isFeatureCreation()) {
            return this.contentListView;
        } else {
            if (this.contentWebView != null && this.contentWebView.getVisibility() == View.VISIBLE) {
                return this.contentWebView;
            } else {
                return this.contentListView;
            }
        }
    }

    public View getShortContent() {
        return this.shortContentView;
    }

    public void onGeometryChanged(Geometry geometry, GeoPoint geoPoint) {
        // Geometry updates that arrive before onCreateView or after onDestroyView are dropped.
        if (featureInfoInput == null) return;

        this.featureInfoInput.featureInfoInputOnGeometryChanged(geometry, geoPoint);
    }

    public void onNewPointAdded(GeoPoint geoPoint, Geometry geometry) {
        if (featureInfoInput == null) return;

        this.featureInfoInput.featureInfoInputOnNewPointAdded(geoPoint, geometry);
    }

    @Override
    public void onDestroyView() {
        // Unsubscribing first means no notification reaches the handler after featureInfoInput is
        // cleared below.
        IObservable.ISubscription sub = this.notificationsSub;
        if (sub != null) {
            sub.unsubscribe();
            this.notificationsSub = null;
        }

        if (this.featureInfoInput != null) {
            this.featureInfoInput.featureInfoInputOnDestroy();
        }
        this.featureInfoInput = null;
        // Since the instance is retained past its views, clearing these stops it from holding on
        // to the old view hierarchy.
        this.contentListView = null;
        this.contentWebView = null;
        this.shortContentView = null;


        super.onDestroyView();
    }

    @Override
    public BasicActivity<?> getAct() {
        return (BasicActivity<?>) getCastActivity();
    }

    @Override
    public DisposeHelper getDisposeBag() {
        return super.getDisposeHelper();
    }
}
