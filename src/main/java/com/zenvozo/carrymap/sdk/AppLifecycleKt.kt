package com.zenvozo.carrymap.sdk
