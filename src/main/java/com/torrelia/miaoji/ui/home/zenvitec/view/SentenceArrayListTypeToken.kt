/*
 * Captures ArrayList<StudyInfoApi.SentenceInfo> as a Gson type, so JSON arrays decode into that
 * list type.
 */
package com.torrelia.miaoji.ui.home.zenvitec.view

import com.google.gson.reflect.TypeToken
import com.torrelia.miaoji.http.api.zenvitec.StudyInfoApi

class SentenceArrayListTypeToken : TypeToken<ArrayList<StudyInfoApi.SentenceInfo>>()
