// Stands in for com.google.android.gms.maps.CameraUpdate (Google Maps): a camera move, computed
// from the current position when the map applies it.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
    interface Move {
        CameraPosition apply(CameraPosition current);
    }

    final Move mMove;

    CameraUpdate(Move move) {
        mMove = move;
    }
}
