/*
 * Defines the contract shared by the form field views: each holds a UiFormDataEntry, exposes its
 * current value as text and turns it into a UiFormDataResponseEntry keyed by the entry's key.
 * Visibility and requiredness are not stored. They are recomputed on every call by checking the
 * entry's conditions against the values of the other components, which are matched by key in the
 * list the caller passes in.
 */
package it.alriro.request.certificates.components

import android.view.View
import it.alriro.ui.UiFormDataEntry
import it.alriro.ui.UiFormDataResponseEntry

interface FormDataBaseComponent {

    var onValueChanged: () -> Unit

    val formDataEntry: UiFormDataEntry

    val key: String get() = formDataEntry.key

    val value: String?

    val response: UiFormDataResponseEntry?
        get() { return value?.let { UiFormDataResponseEntry(key = key, value = it) } }

    fun bind(formDataEntry: UiFormDataEntry): View

    /**
     * A component that is not required is always valid; only a required one goes through
     * validateWhenRequired, which implementers may override.
     */
    fun isValid(otherComponents: List<FormDataBaseComponent>): Boolean {
        val isRequired = isRequired(this, otherComponents)
        if(isRequired.not()) {
            return true
        }
        return validateWhenRequired()
    }

    fun isVisible(otherComponents: List<FormDataBaseComponent>): Boolean {
        return isMeetingConditions((this), formDataEntry.visibleIf, otherComponents)
    }

    /**
     * Default check for required fields: a null, empty or whitespace-only value fails.
     */
    fun validateWhenRequired(): Boolean = value.isNullOrBlank().not()

    private fun isRequired(component: FormDataBaseComponent, otherComponents: List<FormDataBaseComponent>): Boolean {
        val entry = component.formDataEntry
        // An explicit required flag takes precedence over requiredIf, so required = false ignores
        // any requiredIf condition.
        if(entry.required != null) {
            return requireNotNull(entry.required)
        }
        return entry.requiredIf != null && isMeetingConditions(component, entry.requiredIf, otherComponents)
    }

    private fun isMeetingConditions(component: FormDataBaseComponent, condition: UiFormDataEntry.UiCondition?, otherComponents: List<FormDataBaseComponent>): Boolean {
        // A missing or empty condition counts as met, so an entry without visibleIf is always
        // visible; an unmatched condition type also ends in true below.
        if(condition == null || condition.rules.isEmpty()) {
            return true
        }

        if(condition.conditionType == UiFormDataEntry.UiCondition.UiConditionType.AND) {
            condition.rules.forEach { rule ->
                if(validateRule(component, otherComponents, rule).not()) {
                    return false
                }
            }
            return true
        }
        else if(condition.conditionType == UiFormDataEntry.UiCondition.UiConditionType.OR) {
            condition.rules.forEach { rule ->
                if(validateRule(component, otherComponents, rule)) {
                    return true
                }
            }
            return false
        }
        return true
    }

    private fun validateRule(component: FormDataBaseComponent, otherComponents: List<FormDataBaseComponent>, rule: UiFormDataEntry.UiCondition.UiRule): Boolean {
        // A rule naming a field that no other component has counts as failed, so under AND it
        // makes the whole condition fail.
        val otherComponent = otherComponents.firstOrNull { otherComponent -> otherComponent.key == rule.field }
            ?: return false
        return when(rule.operator) {
            // Numeric operators parse both sides as doubles; text that does not parse, and a null
            // field value, count as 0.0, so an empty field compares as zero.
            UiFormDataEntry.UiCondition.UiRule.UiOperatorType.LESS_THAN -> (rule.value.toDoubleOrNull() ?: 0.0) < (otherComponent.value?.toDoubleOrNull() ?: 0.0)
            UiFormDataEntry.UiCondition.UiRule.UiOperatorType.LESS_THAN_OR_EQUALS -> (rule.value.toDoubleOrNull() ?: 0.0) <= (otherComponent.value?.toDoubleOrNull() ?: 0.0)
            UiFormDataEntry.UiCondition.UiRule.UiOperatorType.GREATER_THAN -> (rule.value.toDoubleOrNull() ?: 0.0) > (otherComponent.value?.toDoubleOrNull() ?: 0.0)
            UiFormDataEntry.UiCondition.UiRule.UiOperatorType.GREATER_THAN_OR_EQUALS -> (rule.value.toDoubleOrNull() ?: 0.0) >= (otherComponent.value?.toDoubleOrNull() ?: 0.0)
            // Equality is a plain string comparison with no numeric parsing, so a null field value
            // never equals the non-null rule value.
            UiFormDataEntry.UiCondition.UiRule.UiOperatorType.EQUALS -> rule.value == otherComponent.value
            UiFormDataEntry.UiCondition.UiRule.UiOperatorType.NOT_EQUALS -> rule.value != otherComponent.value
        }
    }

}
