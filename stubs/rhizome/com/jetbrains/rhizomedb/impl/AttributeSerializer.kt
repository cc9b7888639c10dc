// Stand-in: part of the in-memory entity database (com.jetbrains.rhizomedb), written from this
// program's callers only; it replaces the maker's library, which is not served.
package com.jetbrains.rhizomedb.impl

import com.jetbrains.rhizomedb.Attribute
import com.jetbrains.rhizomedb.InternalRhizomeDbApi
import com.jetbrains.rhizomedb.Registry
import kotlinx.serialization.KSerializer

/** The serializer of a declared attribute's values; null for transient and undeclared ones. */
@InternalRhizomeDbApi
fun attributeSerializer(attr: Attribute<*>): KSerializer<*>? = Registry.attributes[attr.eid]?.serializer
