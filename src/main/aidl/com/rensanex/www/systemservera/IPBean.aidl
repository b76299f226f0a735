package com.rensanex.www.systemservera;

parcelable IPBean;
