package com.rensanex.www.systemservera;

parcelable SystemLanguageBean;
