package com.rensanex.www.systemservera;

parcelable MultipleLanguageBean;
