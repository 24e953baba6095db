/*
 * Case-insensitive text search over task or list-item maps. An item is kept when the query appears
 * in any of five text fields or, failing that, in the labelName of one of its labels. For each
 * field, an item uses the list-item key when present and the task key otherwise. Labels that Gson
 * parsed as tree maps are turned into HashMaps before they are read. Matching items keep their
 * input order.
 */
package app.paket.mile.dragdrop.adapter

import com.google.gson.Gson
import com.google.gson.internal.LinkedTreeMap
import java.util.Locale

object TaskFilter {
    
    /**
     * Filter tasks based on a query string
     */
    @Suppress("UNCHECKED_CAST")
    fun filterTasks(
        gson: Gson,
        query: String,
        listItems: List<MutableMap<String, Any?>>
    ): List<MutableMap<String, Any?>> {
        // An empty query returns the given list itself, not a filtered copy.
        if (query.isEmpty()) {
            return listItems
        }
        
        val filtered = mutableListOf<MutableMap<String, Any?>>()
        
        for (item in listItems) {
            // Uses the default locale for both sides. For example, "ab" becomes "AB" and matches a
            // title "Cabin" once that is uppercased to "CABIN".
            val queryUpper = query.uppercase(Locale.getDefault())
            
            // Fall back to the task keys when the list item keys are absent
            val caption = if (item.containsKey("listItemCaption")) "listItemCaption" else "taskCaption"
            val title = if (item.containsKey("listItemTitle")) "listItemTitle" else "taskTitle"
            val subtitle = if (item.containsKey("listItemSubTitle")) "listItemSubTitle" else "taskSubTitle"
            val content = if (item.containsKey("listItemContent")) "listItemContent" else "taskContent"
            val subContent = if (item.containsKey("listItemSubContent")) "listItemSubContent" else "taskSubContent"
            val label = if (item.containsKey("label")) "label" else "taskLabel"
            
            // A missing or null field becomes the text "null" through toString and is searched as
            // that text.
            var isMatch = item[caption].toString().uppercase(Locale.getDefault()).contains(queryUpper) ||
                    item[title].toString().uppercase(Locale.getDefault()).contains(queryUpper) ||
                    item[subtitle].toString().uppercase(Locale.getDefault()).contains(queryUpper) ||
                    item[content].toString().uppercase(Locale.getDefault()).contains(queryUpper) ||
                    item[subContent].toString().uppercase(Locale.getDefault()).contains(queryUpper)
            
            // Filter by label
            val labels = item[label]
            // Labels are checked only when no text field matched and only when they are stored as
            // an ArrayList.
            if (!isMatch && labels is ArrayList<*> && labels.isNotEmpty()) {
                for (i in labels.indices) {
                    var jsonObject = labels[i]
                    
                    // Convert Gson's tree maps into a plain HashMap
                    if (labels[i] is LinkedTreeMap<*, *>) {
                        // Serializes the tree map to a JSON object and parses it back as a
                        // HashMap, so the check below accepts it.
                        jsonObject = gson.fromJson(
                            gson.toJsonTree(labels[i]).asJsonObject,
                            HashMap::class.java
                        ) as HashMap<String, Any?>
                    }
                    
                    // Elements that are neither a HashMap nor a tree map are skipped.
                    if (jsonObject is HashMap<*, *>) {
                        val hashMap = jsonObject as HashMap<String, String>
                        var labelName = ""
                        // A label without labelName keeps an empty name, which never contains the
                        // non-empty query.
                        if (hashMap.containsKey("labelName")) {
                            labelName = hashMap["labelName"].toString()
                        }
                        labelName = labelName.uppercase(Locale.getDefault())
                        
                        if (labelName.contains(queryUpper)) {
                            isMatch = true
                        }
                    }
                }
            }
            
            if (isMatch) {
                filtered.add(item)
            }
        }
        
        return filtered
    }
}
