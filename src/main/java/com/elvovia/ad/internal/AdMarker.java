package com.elvovia.ad.internal;

// マーカーインターフェイス
public interface AdMarker { }
