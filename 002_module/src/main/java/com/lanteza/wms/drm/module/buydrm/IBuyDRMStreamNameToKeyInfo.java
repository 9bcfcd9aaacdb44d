package com.lanteza.wms.drm.module.buydrm;

public interface IBuyDRMStreamNameToKeyInfo
{
}
