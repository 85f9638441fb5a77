package app.util.lambda

import kotlin.jvm.internal.Ref

typealias ObjectRef<T> = Ref.ObjectRef<T>
typealias IntRef = Ref.IntRef
typealias LongRef = Ref.LongRef

var <T> ObjectRef<T>.v: T
    get() = element
    set(value) { element = value }
var IntRef.v: Int
    get() = element
    set(value) { element = value }
var LongRef.v: Long
    get() = element
    set(value) { element = value }
