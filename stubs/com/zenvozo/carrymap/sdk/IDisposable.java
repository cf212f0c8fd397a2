// Stand-in for the map engine's IDisposable: an object holding engine resources until dispose().
package com.zenvozo.carrymap.sdk;

public interface IDisposable {
    void dispose();
}
