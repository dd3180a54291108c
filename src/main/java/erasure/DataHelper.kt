@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
package erasure

import kotlin.reflect.jvm.internal.KTypeImpl
import kotlin.reflect.jvm.internal.KotlinReflectionInternalError
import kotlin.reflect.jvm.internal.impl.descriptors.ClassDescriptor
import kotlin.reflect.jvm.internal.impl.descriptors.ClassKind
import kotlin.reflect.KClass
import kotlin.reflect.KClassifier
import kotlin.reflect.KType
import kotlin.reflect.KTypeParameter

/**
 * Maps a classifier to the runtime class used for its JVM erasure. A class maps to itself; a type
 * parameter erases through its bounds; any other classifier throws KotlinReflectionInternalError.
 */
fun KClassifier.jvmErasure(): KClass<*> =
    when (this) {
        is KClass<*> -> this
        is KTypeParameter -> {
            // Prefer the first upper bound that is a class rather than an interface or annotation
            upperBounds.firstOrNull { (it as KTypeImpl).type.constructor.declarationDescriptor.let { it is ClassDescriptor && it.kind != ClassKind.INTERFACE && it.kind != ClassKind.ANNOTATION_CLASS} }.let { it ?: upperBounds.firstOrNull() }.let { it?.jvmErasure() ?: Any::class }
        }
        else -> throw KotlinReflectionInternalError("Cannot calculate JVM erasure for type: $this")
    }


/**
 * Fails with KotlinReflectionInternalError when the type has no classifier, rather than returning a default
 * class.
 */
fun KType.jvmErasure(): KClass<*> = (classifier?.jvmErasure() ?: throw KotlinReflectionInternalError("Cannot calculate JVM erasure for type: $this"))
