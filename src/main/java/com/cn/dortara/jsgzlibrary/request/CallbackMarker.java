package com.cn.dortara.jsgzlibrary.request;

//请求回调类实现的标识接口
public interface CallbackMarker {
}
