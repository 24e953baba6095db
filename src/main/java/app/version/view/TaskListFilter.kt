/*
 * Filters a list of task maps by a free-text query without regard to case. A task is kept when the
 * query occurs in any of its text fields or in the name of any of its labels. Each field is read
 * under its list-item key when that key exists, and otherwise under the matching task key, so both
 * map shapes are searched the same way. Labels may be Gson LinkedTreeMaps or HashMaps; they are
 * converted to HashMap before labelName is checked.
 */
package app.version.view

import com.google.gson.internal.LinkedTreeMap
import com.google.gson.Gson

object TaskListFilter {
    fun filterTasks(gson: Gson, query: String, listItems: List<Map<String, Any?>>): List<Map<String, Any?>> {
        // An empty query returns the input list itself, without filtering.
        return if (query.isEmpty()) {
            listItems
        } else {
            listItems.filter { eachTask ->
                val listItemCaption = if (eachTask.containsKey("listItemCaption")) eachTask["listItemCaption"]
                    else eachTask["taskCaption"]
                val listItemTitle = if (eachTask.containsKey("listItemTitle")) eachTask["listItemTitle"]
                    else eachTask["taskTitle"]
                val listItemSubTitle = if (eachTask.containsKey("listItemSubTitle")) eachTask["listItemSubTitle"]
                    else eachTask["taskSubTitle"]
                val listItemContent = if (eachTask.containsKey("listItemContent")) eachTask["listItemContent"]
                    else eachTask["taskContent"]
                val listItemSubContent = if (eachTask.containsKey("listItemSubContent")) eachTask["listItemSubContent"]
                    else eachTask["taskSubContent"]
                val listLabels = if (eachTask.containsKey("label")) eachTask["label"]
                    else eachTask["taskLabel"]


                // A missing or null value becomes the text "null" here and is searched like any
                // other string.
                val foundInListItemCaption = listItemCaption
                    .toString()
                    .uppercase()
                    .contains(query.uppercase())

                val foundInListItemTitle = listItemTitle
                    .toString()
                    .uppercase()
                    .contains(query.uppercase())

                val foundInListItemSubTitle = listItemSubTitle
                    .toString()
                    .uppercase()
                    .contains(query.uppercase())


                val foundInListItemContent = listItemContent
                    .toString()
                    .uppercase()
                    .contains(query.uppercase())

                val foundInListItemSubContent = listItemSubContent
                    .toString()
                    .uppercase()
                    .contains(query.uppercase())


                var foundInListLabels = false
                // Labels count only when stored as a non-empty ArrayList; any other collection
                // type or a single value is skipped.
                if (listLabels is ArrayList<*> && listLabels.isNotEmpty()) {
                    for (eachLabel in listLabels) {
                        var eachLabelMap = eachLabel
                        // Gson-parsed labels arrive as LinkedTreeMap; convert them to a HashMap first
                        if (eachLabelMap is LinkedTreeMap<*, *>) {
                            // Converting to a JsonObject and back turns the LinkedTreeMap into a
                            // HashMap, so the HashMap check below accepts it.
                            val jsonString = gson.toJsonTree(eachLabelMap).asJsonObject
                            val jsonToHashMap = gson.fromJson(jsonString, HashMap::class.java)
                            eachLabelMap = jsonToHashMap as HashMap<String, Any?>
                        }
                        if (eachLabelMap is HashMap<*, *>) {
                            // A label without labelName counts as an empty name, which can never
                            // contain the non-empty query.
                            val labelName = if (eachLabelMap.containsKey("labelName")) eachLabelMap["labelName"].toString() else ""
                            if (labelName.uppercase().contains(query.uppercase())) {
                                foundInListLabels = true
                            }
                        }
                    }
                }

                // A match in any one field keeps the task; for example, query "urg" matches a
                // label named "Urgent" even when no text field contains it.
                foundInListItemCaption ||
                        foundInListItemTitle ||
                        foundInListItemSubTitle ||
                        foundInListItemContent ||
                        foundInListItemSubContent ||
                        foundInListLabels
            }
        }
    }

}
