/*
 * Renders a memo's checklist as a Compose column with a header that shows the completion count and
 * holds a settings menu, then the item rows, then an add button. Sorting, hiding completed items,
 * toggling, moving and deleting are each wrapped in a MemoMutation and passed to onChange together
 * with a completion callback. While pending is true, most controls are disabled and the change
 * paths return early. For reordering, one MemoReorderState is shared between each row's bounds
 * modifier and its drag handle. A primary-colored divider marks where a dragged item would land.
 */
package art.lazying.aimemo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import org.json.JSONObject

@Composable
fun MemoChecklist(memo:JSONObject,pending:Boolean,onChange:(MemoMutation,(Boolean)->Unit)->Unit,onEditItem:(JSONObject,JSONObject?)->Unit){
val items=memoItems(memo)
val options=ChecklistOptions.from(memo)
val shown=visibleMemoItems(memo)
// Move targets are computed from visible items only, so hidden items never appear as neighbours.
val ids=shown.map{it.getString("id")}
var settings by remember{mutableStateOf(false)}
var reorder by remember{mutableStateOf(false)}
var expanded by remember{mutableStateOf(false)}
// The error text is cleared only when Edit or Add item is pressed, so it stays visible across
// later changes.
var error by remember{mutableStateOf("")}
val reorderState=remember{MemoReorderState()}

// Sends one item operation; ignored while a previous change is pending.
fun change(operation:JSONObject,done:(Boolean)->Unit={}){
if(pending)return
// A null exception message falls back to a generic notice.
try{onChange(MemoMutation.items(memo,operation),done)}catch(e:Exception){error=e.message?:"Could not change this checklist."}
}
fun move(next:MemoMove){
// A missing beforeId is sent as JSONObject.NULL, so the before_id key is always present.
change(JSONObject().put("operation","move").put("item_id",next.id).put("before_id",next.beforeId?:JSONObject.NULL))
}

Column(verticalArrangement=Arrangement.spacedBy(2.dp)){
Row(verticalAlignment=Alignment.CenterVertically){
// The count covers all items, including hidden completed ones; for example, 2 completed out of 5
// reads "2/5 complete".
Text(if(items.isEmpty())uiText("Checklist")else uiText("%1\$s/%2\$s complete",items.count{it.optBoolean("completed")},items.size),style=MaterialTheme.typography.labelMedium,modifier=Modifier.weight(1f))
Box{
IconButton(onClick={settings=true},enabled=!pending){Icon(Icons.Default.MoreHoriz,null)}
DropdownMenu(settings,{settings=false}){
MemoSort.values().forEach{sort->
DropdownMenuItem(text={Text(sort.label)},onClick={settings=false;if(!pending)try{onChange(MemoMutation.sort(memo,sort)){}}catch(e:Exception){error=e.message?:"Could not change this checklist."}})
}
HorizontalDivider()
// The menu entries call onChange directly with a no-op callback, but they repeat the same pending
// guard and error capture as change.
DropdownMenuItem(text={Text(uiText("Show completed"))},onClick={settings=false;if(!pending)try{onChange(MemoMutation.hideCompleted(memo,false)){}}catch(e:Exception){error=e.message?:"Could not change this checklist."}})
DropdownMenuItem(text={Text(uiText("Hide completed"))},onClick={settings=false;if(!pending)try{onChange(MemoMutation.hideCompleted(memo,true)){}}catch(e:Exception){error=e.message?:"Could not change this checklist."}})
// Turning reorder on also expands the list so every visible row can be dragged; it needs canMove
// and at least two items.
DropdownMenuItem(text={Text(uiText("Reorder"))},onClick={settings=false;reorder=!reorder;if(reorder)expanded=true},enabled=options.canMove&&items.size>1)
if(!options.canMove)Text(uiText("To reorder, use Manual sort, show completed items and keep them in place."),Modifier.widthIn(max=240.dp).padding(12.dp),style=MaterialTheme.typography.bodySmall)
}
}
}
if(error.isNotBlank())Text(uiNotice(error),color=MaterialTheme.colorScheme.error,style=MaterialTheme.typography.bodySmall)
if(reorder&&options.canMove)Text(uiText("Hold a handle to move an item, or use its menu."),style=MaterialTheme.typography.labelSmall)
// With 5 shown items and neither expanded nor reorder set, only the first 3 rows render.
val limited=!expanded&&!reorder
val rows=if(limited)shown.take(3)else shown
rows.forEach{item->
key(item.getString("id")){
val id=item.getString("id")
var more by remember{mutableStateOf(false)}
Column(Modifier.memoReorderBounds(id,reorderState)){
// During a drag, the indicator is drawn above the row whose id matches reorderState.before.
if(reorderState.active!=null&&reorderState.before==id)HorizontalDivider(thickness=2.dp,color=MaterialTheme.colorScheme.primary)
Row(verticalAlignment=Alignment.CenterVertically){
// The handle gets the memo revision, the visible id list and move as its drop callback, and its
// menu callback opens this row's menu.
if(reorder&&options.canMove)MemoDragHandle(id,memo.optInt("revision"),ids,!pending,reorderState,false,{more=true},::move)
val done=item.optBoolean("completed")
Checkbox(done,{change(JSONObject().put("operation","update").put("item_id",id).put("completed",it))},modifier=Modifier.semantics{contentDescription=uiText("Complete %1\$s",item.optString("text"))},enabled=!pending)
Text(item.optString("text"),Modifier.weight(1f),style=MaterialTheme.typography.bodyMedium,textDecoration=if(done)TextDecoration.LineThrough else TextDecoration.None)
Box{
IconButton({more=true},enabled=!pending){Icon(Icons.Default.MoreHoriz,uiText("Options for %1\$s",item.optString("text")))}
DropdownMenu(more,{more=false}){
DropdownMenuItem(text={Text(uiText("Edit"))},onClick={more=false;error="";onEditItem(memo,item)})
listOf(-1 to uiText("Move up"),1 to uiText("Move down")).forEach{(offset,label)->
val destination=adjacentMemoMove(ids,id,offset)
// Remembering on destination keeps the click lambda stable until the computed move changes.
DropdownMenuItem(text={Text(label)},onClick=remember(destination){{more=false;destination?.let{move(it)}}},enabled=options.canMove&&destination!=null)
}
DropdownMenuItem(text={Text(uiText("Delete"))},onClick={more=false;change(JSONObject().put("operation","remove").put("item_id",id))})
if(!options.canMove)Text(uiText("Manual order requires all items visible and completed items kept in place."),Modifier.widthIn(max=240.dp).padding(12.dp),style=MaterialTheme.typography.bodySmall)
}
}
}
}
}
}
// When a drag has no before id, the indicator is drawn after the last row.
if(reorderState.active!=null&&reorderState.before==null)HorizontalDivider(thickness=2.dp,color=MaterialTheme.colorScheme.primary)
Row{
// Adding is blocked once the checklist holds 200 items.
TextButton(onClick={error="";onEditItem(memo,null)},enabled=!pending&&items.size<200){Text(uiText("Add item"))}
// Collapsing or expanding also leaves reorder mode, so a collapsed list never shows drag handles.
if(shown.size>3)TextButton(onClick={expanded=!expanded;reorder=false}){Text(if(expanded)uiText("Fewer items")else uiQuantity(R.plurals.all_items,shown.size))}
}
// This note appears only when hiding is on and at least one item is completed.
if(options.hideCompleted&&items.any{it.optBoolean("completed")})Text(uiText("Completed items are hidden, not removed."),style=MaterialTheme.typography.labelSmall)
}
}
