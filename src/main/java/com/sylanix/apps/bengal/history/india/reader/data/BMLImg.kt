package com.sylanix.apps.bengal.history.india.reader.data

data class BMLImg(var imgUrl: String, var copyRightReference: String): BMLTag(imgUrl)
