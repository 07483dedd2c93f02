package com.norbevia.crconfig.data;

/*SYNTHETIC*/ class CnfgActionEngine$1
{

}
