package com.zenvozo.cm_feature_info

/** The state a panel layout is applied for (each host panel has its own kind). */
interface UIState
