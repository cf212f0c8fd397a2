/*
 * Empty marker interface that declares no members for implementers.
 */
package com.zenvozo.cm_geodatabase

interface ListItemModel
