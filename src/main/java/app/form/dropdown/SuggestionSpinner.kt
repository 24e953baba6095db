package app.form.dropdown

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewTreeObserver
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import app.paket.mile.R
import app.paket.mile.pojo.PojoComponent
import app.paket.mile.pojo.PojoSuggestion
import app.style.styleLinearLayout
import app.style.styleTextView
import app.style.styleView
import app.sync.AppTools
import app.sync.PrefsStore
import app.ui.component.BaseComponent
import app.ui.component.ComponentBridge

/**
 * Shows a labelled drop-down whose entries come from the component's own suggestions, from a
 * bridge variable or from a comma-separated string; the chosen entry's value is read back through
 * getValue2.
 */
class SuggestionSpinner(context: Context, bridge: ComponentBridge?,
	pojoComponent: PojoComponent): BaseComponent(context,bridge,pojoComponent) {
	val spinner:Spinner
	val labelView:TextView
	/**
	 * Set to true at the start of init, so the selection made by updateSuggestions during
	 * construction already passes ready into setSelectionIndex; if that index is 0 and matches
	 * selectedIndex, selectIndex runs at once.
	 */
	var ready=false
	/**
	 * Mirrors the spinner position; it is read by currentSuggestion, resolveField and selectIndex,
	 * and it may be set in code before the spinner reports anything.
	 */
	var selectedIndex=0
	/**
	 * Backing list of the adapter; it is changed in place and then announced with
	 * notifyDataSetChanged, never replaced.
	 */
	val labels=ArrayList<String>()
	val adapter=ArrayAdapter(context,R.layout.spinner_default,labels)
	val itemSelectedListener=object:AdapterView.OnItemSelectedListener{
		override fun onItemSelected(parent: AdapterView<*>?, view: View?, 
			position: Int, id: Long) {
			selectIndex(position)
		}
		override fun onNothingSelected(p0: AdapterView<*>?) {}
	}
	
	val container=LinearLayout(context).apply {
		styleLinearLayout(
			AppTools.parseLayoutSize(pojoComponent.width),
			AppTools.parseLayoutSize(pojoComponent.height),
			pojoComponent = pojoComponent, bridge = bridge)
	}
	init{
		ready=true
		
		val labelComp=PojoComponent().apply {
			textSize=12f
			textColor="#b0bec5"
			marginBot=8
		}
		labelView=TextView(context).apply{
			styleTextView(text = pojoComponent.label, pojoComponent = labelComp, bridge = bridge)
		}
		
		val ddComp=PojoComponent().apply {
			textSize=16f
			marginBot=8
			width=pojoComponent.width
			height=pojoComponent.height
			visibility="visible"
		}
		spinner=Spinner(context, Spinner.MODE_DROPDOWN).apply{
			styleView(pojoComponent = ddComp, bridge = bridge)
			setPopupBackgroundDrawable(ColorDrawable(Color.WHITE))
			tag=name
		}
		adapter.notifyDataSetChanged()
		adapter.setDropDownViewResource(R.layout.spinner_drop_list);
		spinner.adapter=adapter
		
		val sug=resolveSuggestions(pojoComponent)
		updateSuggestions(sug?: ArrayList<PojoSuggestion>())
		
		
		
		val topShadow=View(context).apply{
			styleView(height = 2,
				pojoComponent = PojoComponent().apply {
					background="#1e000000"
				}, bridge = bridge)
		}
			
		container.addView(labelView)
		container.addView(spinner)
		container.addView(topShadow)
		
		// Any visibility string other than "invisible" or "gone", null included, shows the
		// container.
		when(pojoComponent.visibility){
			"invisible" -> container.visibility=View.INVISIBLE
			"gone" -> container.visibility=View.GONE
			else -> container.visibility=View.VISIBLE
		}
		
		// the selection listener is attached only once the user touches the spinner
		spinner.setOnTouchListener{_,_ ->
			spinner.onItemSelectedListener = itemSelectedListener
			// Returning false leaves the touch to the spinner, so the drop-down still opens.
			false
		}
		AppTools.setComponentEnabled(this,pojoComponent.isEnable)
	}
	
	/**
	 * Each map yields one suggestion: the label is read under getLabelKey, and the value is "id"
	 * when present, else the label. An "isDefault" entry must parse as an Int, or toInt throws.
	 */
	fun buildSuggestions(obj:List<Map<String,Any?>>):List<PojoSuggestion>{
		val list=mutableListOf<PojoSuggestion>()
		val labelKey=getLabelKey()
		obj.forEach{
			val pojo=PojoSuggestion().apply {
				suggestionLabel=it.get(labelKey).toString()
				suggestionValue=if(it.containsKey("id")) it["id"].toString() else suggestionLabel
				// Whole numeric values are normalised, e.g. 12.0 becomes "12", so they compare
				// equal to plain strings; other values keep their text as is.
				((if(it.containsKey("id")) it["id"] else it.get(labelKey)) as? Number)?.toDouble()?.takeIf{ d -> d % 1.0 == 0.0 }?.also{ d ->
					suggestionValue=d.toLong().toString()
				}
				value=suggestionValue
				mapData = mutableMapOf()
				mapData.putAll(it)
				isDefault=if(it.containsKey("isDefault")) it["isDefault"].toString().toInt() else 0
			}
			list.add(pojo)
		}
		return list
	}
	
	fun findParentSuggestions():List<PojoSuggestion>?{
		val parent=bridge?.findComponent(pojoComponent.name)?.pojoComponent
		return if (parent!=null) resolveSuggestions(parent) else null
	}
	/**
	 * For example, a key "$city" gives "city", and a null or empty key gives "listItemSubTitle".
	 */
	fun getLabelKey():String{
		return if(pojoComponent.key!=null && pojoComponent.key.length>0)
			pojoComponent.key.let{
			if(it.startsWith("$")) it.substring(1) else it
		}
		else
			"listItemSubTitle"
	}
	/**
	 * Returns the first suggestion whose value equals valueData, or -1 when there is none or the
	 * list is null.
	 */
	fun indexOfValue(valueData:String):Int {
		pojoComponent.suggestions?.forEachIndexed { i, it ->
			if(it.suggestionValue==valueData)return i
		}
		return -1
	}
	fun getSelectedText():String?{
		return spinner.selectedItem?.toString()?.takeIf{it.isNotBlank()}
	}
	/**
	 * Only a non-blank value is looked up, and the match is by suggestionValue.
	 */
	fun findSelectedSuggestion():PojoSuggestion?{
		val value=getValue2()
		if(value.isNullOrBlank())return null
		return pojoComponent.suggestions?.find{it.suggestionValue==value}
	}
	
	/**
	 * With an empty own list, it takes the entry at selectedIndex from the component that the
	 * bridge finds under this component's name, and accepts it only if its label equals the
	 * spinner's shown text.
	 */
	fun currentSuggestion():PojoSuggestion?{
		if(pojoComponent.suggestions?.isEmpty()==true){
			val parentSug=findParentSuggestions()
			if(parentSug?.size?: 0>selectedIndex){
				return parentSug?.get(selectedIndex)?.let{
					if(it.suggestionLabel==getSelectedText()) it else null
				}
			}
			return null
		}
		return pojoComponent.suggestions?.get(selectedIndex)
	}
	/**
	 * Own suggestions win. Otherwise suggestionData without its first character names a bridge
	 * variable, so "$cities" reads getVariable("cities").
	 */
	fun resolveSuggestions(it:PojoComponent):List<PojoSuggestion>?{
		val it=it.suggestions?:
			it.suggestionData?.takeIf{it.isNotBlank()}?.let{
				val comp=bridge
				val vari=if(comp!=null)
					comp.getVariable(it.substring(1)) else null
				parseSuggestions(vari)
			}
		return it?.toList()
	}
	/**
	 * A string such as "a, b" becomes two suggestions labelled "a" and "b" whose values equal
	 * their labels, because no "id" key is set. Any other type gives null.
	 */
	fun parseSuggestions(vari:Any?):List<PojoSuggestion>?{
		return if(vari is ArrayList<*> || vari is MutableList<*>){
			buildSuggestions(vari
				as MutableList<MutableMap<String,Any?>>)
		}
		else if(vari is String){
			val lists=vari.split(",")
			val listSplit= mutableListOf<Map<String,Any?>>()
			val labelKey=getLabelKey()
			lists.forEach{
				val keyVar=it.trim()
				listSplit.add(mutableMapOf(labelKey to keyVar))
			}
			buildSuggestions(listSplit)
		}
		else
			null
	}
	/**
	 * Falls back to the shown text when no suggestion matches.
	 */
	override fun getValue2():String?{
		val suggestion=currentSuggestion()
		return suggestion?.suggestionValue ?: getSelectedText()
	}
	/**
	 * Only "$suggestionLabel" resolves to text. Other fields give an empty string within range,
	 * and null when selectedIndex is past the labels.
	 */
	fun resolveField(field:String):String?=
		if(selectedIndex<labels.size){
			if(field.startsWith("$") && field.substring(1)=="suggestionLabel")
				pojoComponent.suggestions?.get(selectedIndex)?.suggestionLabel
			else ""
		}
		else null
	/**
	 * Actions of every suggestion whose label matches the picked label run against the task whose
	 * id is stored in prefs; actions are skipped when no task is found. The component-level
	 * onSuggestionClick actions then run whenever the list is non-empty.
	 */
	fun selectIndex(index:Int){
		selectedIndex=index
		pojoComponent.suggestions?.forEach{
			if(it.suggestionLabel==labels[index] && it.onClick!=null){
				val taskSelectedId=PrefsStore.getString2("SHARED_SELECTED_TASK_ID","")
				var parentTask=AppTools.getSelectedTask(taskSelectedId)
				if(parentTask!=null && it.onClick!=null)
					runActions(null,it.onClick,parentTask)
			}
		}
		if(pojoComponent.onSuggestionClick!=null && pojoComponent.onSuggestionClick?.size?:0 >0)
			runActions(null,pojoComponent.onSuggestionClick,null)
	}
	fun setSelectionIndex(seavState:Boolean,index:Int){
		// A negative index, as from a failed lookup, falls back to 0.
		val i=if(index>-1)index else 0
		// Spinner.setSelection on the position already selected does not fire onItemSelected, so
		// selectIndex is called directly in that case.
		if(i==selectedIndex && seavState)selectIndex(i)
		selectedIndex=i
		spinner.setSelection(i)
	
	}
	
	override fun setLabel2(newLabel:String){
		super.setLabel2(newLabel)
		labelView.text=newLabel
	}
	override fun onValueChange(newValue:String,caller:String){
		super.onValueChange(newValue,caller)
		val isInit=ready
		spinner.tag="from change value $isInit"
		// The variable is looked up with the "$" still on the name. If several suggestions match,
		// vp keeps the last index.
		val value=if(newValue.startsWith("$"))
			bridge?.getVariable(newValue) else newValue
		var vp=-1
		pojoComponent.suggestions?.forEachIndexed{ it,v->
			if(v.suggestionValue == value)vp=it
		}
		if(pojoComponent.isTriggerWithVTO){
			spinner.viewTreeObserver?.also{
				// The selection waits until just before the next draw. The listener removes itself
				// after one call, and returning false cancels that draw pass.
				it.addOnPreDrawListener(object:ViewTreeObserver.OnPreDrawListener{
					override fun onPreDraw():Boolean{
						setSelectionIndex(isInit,vp)
						spinner.viewTreeObserver?.removeOnPreDrawListener(this)
						return false
					}
				})
			}
		}else setSelectionIndex(isInit,vp)
		
	} 
	/**
	 * Returns the label text, not the selected entry.
	 */
	override fun getText2():String=labelView.text.toString()
	
	override fun createView():View{
		super.createView()
		return container
	}
	override fun setEnabled(state:Boolean){spinner.isEnabled=state}
	
	override fun setViewAlpha(alphaV:Float){container.alpha=alphaV}
	/**
	 * Rebuilds labels and replaces the component's suggestion list in place. The selected index is
	 * the last entry whose value equals the bridge variable named by pojoComponent.value, or the
	 * last entry with isDefault 1 when that variable is empty. For values a, b, c and the variable
	 * "b", index 1 is selected.
	 */
	fun updateSuggestions(suggestion:List<PojoSuggestion>){
		val isInit=ready
		val varValue=bridge?.getVariable(pojoComponent.value)
		var vp=-1
		labels.clear()
		if(pojoComponent.suggestions==null)
			pojoComponent.suggestions=ArrayList()
			pojoComponent.suggestions?.clear()
			pojoComponent.suggestions?.addAll(suggestion)
		suggestion.forEachIndexed{i,s->
			labels.add(s.suggestionLabel)
			if(if(varValue?.toString()?.isNotEmpty()==true)
				s.value == varValue
			else s.isDefault==1)
				vp=i
		}
		adapter.notifyDataSetChanged()
		setSelectionIndex(isInit,vp)
	}
	/**
	 * Input of a type that parseSuggestions cannot read clears the list.
	 */
	fun updateFromData(it:Any?){
		val d=parseSuggestions(it)
		updateSuggestions(d?: ArrayList())
	}
}
