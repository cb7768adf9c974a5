/*
 * Catalogue entry for one provider and its offered models.
 */
package art.lazying.aimemo

data class AIProvider(
    val id: String,
    val label: String,
    val model: String,
    val available: Boolean,
    val reason: String,
    val models: List<AIModel> = emptyList()
) {
    /**
     * Only available, known providers other than "aginti" are selectable.
     */
    val selectable: Boolean get() = available && id in AI_PROVIDER_ORDER && id != "aginti"
}
