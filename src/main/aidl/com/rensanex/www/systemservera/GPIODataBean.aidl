package com.rensanex.www.systemservera;

parcelable GPIODataBean;
