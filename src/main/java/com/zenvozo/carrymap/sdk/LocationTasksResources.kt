package com.zenvozo.carrymap.sdk

/**
 * 位置情報タスクで使用する
 * 各種リソースのHolder
 * @property msgGpsSettings GPSが無効の場合の設定画面への誘導メッセージ
 * @property dlgBtnCancel キャンセルボタン文字列
 * @property settingsCaption 設定ボタン文字列
 * @property msgNoForegroundServicePermission フォアグラウンドサービスの権限が
 * 無い場合の表示メッセージ
 */
data class LocationTasksResources(
    val msgGpsSettings: String,
    val dlgBtnCancel: String,
    val settingsCaption: String,
    val msgNoForegroundServicePermission: String
)
