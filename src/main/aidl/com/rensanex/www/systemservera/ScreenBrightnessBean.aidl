package com.rensanex.www.systemservera;

parcelable ScreenBrightnessBean;
